/*
 * Lets the user search a remote site for songs, list the matches, hand a match to an external
 * player and download it into a MusicAPP folder. A submitted query reaches searchSongs, which
 * scrapes the result page on the calling thread and fills four parallel lists that ResultsAdapter
 * renders row by row. A row's download button bumps a counter in shared preferences and starts a
 * DownloadTask. That task saves the file behind a progress dialog and then posts a notification
 * that opens it. The play button launches an external player and swaps icons using playingHolder,
 * the row pressed last.
 */
package com.talvenex.freshmusic;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Acts as its own SearchView listener; the static progressDialog and mediaPlayer belong to the
 * class, so they outlive any single instance.
 */
public class MainActivity extends AppCompatActivity implements
		SearchView.OnCloseListener, SearchView.OnQueryTextListener {

	public static ProgressDialog progressDialog;
	/**
	 * onCreate releases and replaces this instance, so the instance created here is used only
	 * until the first onCreate runs.
	 */
	public static MediaPlayer mediaPlayer = new MediaPlayer();
	private SearchView searchView;
	/**
	 * Holds the row whose play button was pressed last and stays null until the first press.
	 * Because ViewHolder does not override equals, comparisons with it are by identity.
	 */
	ResultsAdapter.ViewHolder playingHolder;

	/**
	 * Assigned on the DownloadTask worker thread just before the file is opened, and shared by
	 * every task, so a later download overwrites it.
	 */
	public String downloadedFilePath;
	private ProgressDialog downloadDialog;

	public ListView resultsList;
	public ResultsAdapter resultsAdapter;
	/**
	 * downloadUrls, titles, authors and durations are parallel lists filled by searchSongs.
	 * getView reads the same index from each of them, so the last three must hold at least as many
	 * entries as downloadUrls.
	 */
	public ArrayList<String> downloadUrls;
	public ArrayList<String> titles;
	public ArrayList<String> authors;
	public ArrayList<String> durations;
	public View rootView;

	/**
	 * Runs asynchronously; DownloadTask reads the URL first and the file name second.
	 */
	private void startDownload(String url, String filename) {
		new DownloadTask().execute(url, filename);

	}

	/**
	 * Acts on whichever player onCreate installed last; reset after stop returns it to the idle
	 * state.
	 */
	public static void stopPlayback() {

		mediaPlayer.stop();
		mediaPlayer.reset();

	}

	/**
	 * Decodes the Base64 text and reads the bytes as UTF-8, returning an empty string if that
	 * charset is unsupported.
	 */
	private String decodeBase64(String baseencoded) {
		byte[] data = Base64.decode(baseencoded, Base64.DEFAULT);
		String text = "";
		try {
			text = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			text = "";
		}
		return text;

	}

	private Tracker analytics;

	/**
	 * Prefers a global-search searchable whose suggestion authority starts with "applications",
	 * otherwise keeps this activity's own searchable info; if several match, the last one in the
	 * list wins. It then registers this activity for submit and close and expands the view with
	 * focus, so typing can start at once.
	 */
	private void setupSearchView() {
		searchView.setIconifiedByDefault(true);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		if (searchManager != null) {
			List<SearchableInfo> searchables = searchManager
					.getSearchablesInGlobalSearch();

			// Try to use the "applications" global search provider
			SearchableInfo info = searchManager
					.getSearchableInfo(getComponentName());
			for (SearchableInfo inf : searchables) {
				if (inf.getSuggestAuthority() != null
						&& inf.getSuggestAuthority().startsWith("applications")) {
					info = inf;
				}
			}
			searchView.setSearchableInfo(info);
		}

		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		searchView.setIconifiedByDefault(true);
		searchView.setFocusable(true);
		searchView.setIconified(false);
		searchView.requestFocusFromTouch();
	}

	/**
	 * Reads the stored count (0 when the key is missing), adds one and saves it with a synchronous
	 * commit.
	 */
	public void countDownloadAndShowAd() {
		// Increase the counter and show the ad once every 3 downloads
		SharedPreferences appPreferences = getSharedPreferences("freshmusic",
				Context.MODE_PRIVATE);

		int currentCounts = appPreferences.getInt("downadcounts", 0);
		currentCounts += 1;
		// For example, a stored 2 becomes 3 and shows the ad, while a stored 3 becomes 4 and does
		// not.
		if (currentCounts % 3 == 0) {
			AdHelper.showAd(this);
		}
		SharedPreferences.Editor editor = appPreferences.edit();
		editor.putInt("downadcounts", currentCounts);
		editor.commit();
	}

	public void showRateDialog(final Context context) {

		new AlertDialog.Builder(context)
				.setTitle(getString(R.string.ratethisapp_title))
				.setMessage(getString(R.string.ratethisapp_msg))
				.setPositiveButton("RATE",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								if (context != null) {

									Uri uri = Uri
											.parse("market://details?id="
													+ context
															.getPackageName());
									Intent goToMarket = new Intent(
											Intent.ACTION_VIEW, uri);

									goToMarket
											.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
													| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
													| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

									try {
										context.startActivity(goToMarket);
									} catch (ActivityNotFoundException e) {
										context.startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("http://play.google.com/store/apps/details?id="
														+ context
																.getPackageName())));
									}
								}

							}

						}).setNegativeButton("CANCEL", null).show();
	}

	public void showDownloadNotification(String filepath) {
		Uri uri;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

			uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName()
					+ ".provider", new File(filepath));
		} else {
			uri = Uri.parse("file://" + filepath);
		}

		// The data set here is replaced by setDataAndType below, which supplies both the URI and
		// the audio/mp3 type.
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(filepath));

		myIntent.setDataAndType(uri, "audio/mp3");
		myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, myIntent, 0);

		Notification n = new Notification.Builder(this)
				.setContentTitle("Download Successfully completed!")
				.setContentText("Download directory 'MusicAPP'. Click to open mp3 !")
				.setSmallIcon(android.R.drawable.ic_menu_upload)
				.setContentIntent(pendingIntent).setSound(uri).build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The fixed id 0 means each completed download replaces the previous notification instead
		// of adding another.
		notificationManager.notify(0, n);
	}

	/**
	 * Replaces spaces with '+' and appends the query, plus a trailing slash, as a path segment to
	 * the decoded base address; other characters are not escaped. The page is fetched on the
	 * calling thread, which onCreate's StrictMode policy permits. If the fetch throws IOException,
	 * the lists and the adapter keep their previous contents.
	 */
	public void searchSongs(String query) {
		String urlrequest = query.replace(" ", "+");
		try {
			Elements links = Jsoup
					.connect(decodeBase64("aHR0cDovL21wM3BuLm5ldC9zZWFyY2gvcy9mLw==") + urlrequest + "/").get()
					.select("div#xbody").select("li.cplayer-sound-item");

			Elements times = links.select("em.cplayer-data-sound-time");
			Elements titleElements = links.select("a[href]").select(
					"b.cplayer-data-sound-title");
			Elements authorElements = links.select("a[href]").select(
					"i.cplayer-data-sound-author");

			downloadUrls = new ArrayList<String>();
			titles = new ArrayList<String>();
			authors = new ArrayList<String>();
			durations = new ArrayList<String>();

			// Each list is filled from its own selector, so positions line up only if every result
			// item yields exactly one of each field.
			for (Element link : links) {

				downloadUrls.add(link.attr("data-download-url")
						.trim());
			}

			for (Element time : times) {
				durations.add(time.text().trim());
			}

			for (Element title : titleElements) {
				this.titles.add(title.text().trim());
			}

			for (Element author : authorElements) {
				this.authors.add(author.text().trim());
			}

			// The application context serves only to obtain the layout inflater.
			resultsAdapter = new ResultsAdapter(getApplication(), downloadUrls,
					this.titles, this.authors, durations);
			resultsList.setAdapter(resultsAdapter);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets up the view, ads, the shared player and analytics, and requests storage permissions
	 * with code 2909 when the app cannot write system settings.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		resultsList = findViewById(R.id.listView);
		rootView = getWindow().getDecorView().getRootView();
		AdHelper.setUpAds(this, rootView);
		progressDialog = new ProgressDialog(this);
		// Releases the static player first, because it may belong to an earlier instance of this
		// activity.
		mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// permitAll lets searchSongs do network I/O on the UI thread without a StrictMode
		// violation.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// The manifest must name GoogleAnalytic as the application class, or this cast throws
		// ClassCastException.
		GoogleAnalytic googleAnalytic = (GoogleAnalytic) getApplication();
		analytics = googleAnalytic.getTracker();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				String[] permissions = new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE };
				int requestCode = 2909;
				requestPermissions(permissions, requestCode);
			}
		}
	}

	/**
	 * getCount follows downloadUrls, and getItem returns the position itself rather than any row
	 * data.
	 */
	class ResultsAdapter extends BaseAdapter {
		Context context;
		ArrayList<String> downloadUrls;
		ArrayList<String> titles;
		ArrayList<String> authors;
		ArrayList<String> durations;

		private LayoutInflater inflater = null;

		public ResultsAdapter(Context context, ArrayList<String> downloadUrls,
				ArrayList<String> titles, ArrayList<String> authors,
				ArrayList<String> durations) {
			this.context = context;
			this.downloadUrls = downloadUrls;
			this.titles = titles;
			this.authors = authors;
			this.durations = durations;

			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			return downloadUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int position, View view, ViewGroup group) {

			// The recycled view argument is not reused: every call inflates a new row and creates
			// a new ViewHolder.
			final ViewHolder holder = new ViewHolder();
			View v = inflater.inflate(R.layout.list_item_row, null);
			holder.title = v.findViewById(R.id.songtext);
			holder.author = v.findViewById(R.id.authortext);
			holder.duration = v.findViewById(R.id.musictime);
			holder.playButton = v.findViewById(R.id.playstop);

			holder.downloadButton = v.findViewById(R.id.downbtn);

			holder.title.setText(titles.get(position).trim());
			holder.author.setText(authors.get(position).trim());
			holder.duration.setText(durations.get(position).trim());

			/************ Set onClickListener for download button *************/

			holder.downloadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The ad counter is updated before the download starts. The file name is the
					// title plus ".mp3", and DownloadTask rejects any name that resolves outside
					// its folder.
					countDownloadAndShowAd();
					startDownload(downloadUrls.get(position),
							titles.get(position) + ".mp3");

				}
			});

			// Playback goes to an external ACTION_VIEW activity on the result URL, not to
			// mediaPlayer. The icons only track which row was pressed last.
			holder.playButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					searchView.setIconified(true);
					searchView.clearFocus();

					// Both branches first stop the shared player and then behave alike. Pressing
					// the row stored in playingHolder just shows play; pressing another row resets
					// the old row's icon, launches the player and shows stop.
					if (mediaPlayer.isPlaying()) {

						stopPlayback();

						if (holder.equals(playingHolder)) {
							holder.playButton
									.setBackgroundResource(R.drawable.play);

						} else {
							playingHolder.playButton
									.setBackgroundResource(R.drawable.play);

							Intent mIntent = new Intent();
							mIntent.setAction(android.content.Intent.ACTION_VIEW);

							// NEW_TASK starts the external player in its own task.
							mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							mIntent.setDataAndType(
									Uri.parse(downloadUrls.get(position)), "audio/mp3");

							startActivity(mIntent);

							holder.playButton
									.setBackgroundResource(R.drawable.stop);

						}
						playingHolder = holder;

					} else {

						stopPlayback();

						if (holder.equals(playingHolder)) {
							holder.playButton
									.setBackgroundResource(R.drawable.play);

						} else {

							if (playingHolder != null) {
								playingHolder.playButton
										.setBackgroundResource(R.drawable.play);
							}

							Intent mIntent = new Intent();
							mIntent.setAction(android.content.Intent.ACTION_VIEW);

							mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							mIntent.setDataAndType(
									Uri.parse(downloadUrls.get(position)), "audio/mp3");

							startActivity(mIntent);

							holder.playButton
									.setBackgroundResource(R.drawable.stop);

						}

						// Stored even when the same row was pressed. For example, pressing A
						// launches it, a second press shows play, and a third press takes the
						// same-row branch again, so A launches again only after another row has
						// been pressed in between.
						playingHolder = holder;
					}

				}
			});

			return v;
		}

		public class ViewHolder {
			TextView title;
			TextView author;
			TextView duration;
			ImageButton playButton;
			ImageButton downloadButton;

		}
	}

	/**
	 * The player is stopped after the default back handling has run.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		stopPlayback();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_music, menu);
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		// searchView is assigned only here, and setupSearchView needs it set first.
		searchView = (SearchView) searchItem.getActionView();
		searchView.setQueryHint("Enter name");
		setupSearchView();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// action_search is consumed here. The other handled ids still fall through to the
		// superclass, whose result is returned.
		if (id == R.id.action_search) {
			return true;
		}
		if (id == R.id.folder) {
			// Stops playback before opening ListMusicActivity.
			stopPlayback();
			Intent intent = new Intent(this, ListMusicActivity.class);
			startActivity(intent);
		}
		if (id == R.id.action_rateus) {
			showRateDialog(this);
		}

		if (id == R.id.action_settings) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.action_settings));
			builder.setMessage(getString(R.string.disclaimer))
					.setNegativeButton("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();

								}
							});
			builder.show();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onClose() {
		return false;
	}

	/**
	 * Typing does not search; only a submitted query does.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// analytics is assigned in onCreate, which always runs before onResume, and a screen view
		// is sent on every resume.
		analytics.setScreenName("Arama Ekran");
		analytics.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Runs the search synchronously; returning false lets the SearchView also perform its default
	 * submit action.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		searchSongs(query);
		return false;
	}

	/**
	 * params[0] is the URL and params[1] the target file name. The result is the saved file's path,
	 * or null when nothing was saved.
	 */
	class DownloadTask extends AsyncTask<String, String, String> {

		/**
		 * Opens one connection to read the content length and a second stream through
		 * url.openStream for the data. The file is written to MusicAPP on external storage when it
		 * is mounted, otherwise under the app's files directory. Any exception is printed and the
		 * task returns null.
		 */
		@Override
		protected String doInBackground(String... params) {
			int count;
			try {
				URL url = new URL(params[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// this will be useful so that you can show a tipical 0-100%
				// progress bar
				int lengthOfFile = connection.getContentLength();

				// download the file
				InputStream input = new BufferedInputStream(url.openStream());

				// Output stream
				OutputStream output;

				// Writing the File in External SD Card
				Boolean isSDPresent = Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED);

				if (isSDPresent) {
					File folder = new File(
							Environment.getExternalStorageDirectory()
									+ File.separator + "MusicAPP");
					if (!folder.exists()) {
						// mkdir creates only the MusicAPP level, whose parent already exists.
						folder.mkdir();
					}
					// Runs before the path is built, so a name that escapes the folder raises
					// IOException and nothing is written.
					requireInFolder(folder, params[1]);

					// This path is built by concatenation, but it names the same file that
					// requireInFolder checked.
					downloadedFilePath = Environment
							.getExternalStorageDirectory()
							+ File.separator + "MusicAPP/" + params[1];
					output = new FileOutputStream(downloadedFilePath);

				} else {

					// Writing the File to the internal memory of device
					File folder = new File(getApplication().getFilesDir()
							+ File.separator + "MusicAPP");
					if (!folder.exists()) {
						folder.mkdir();
					}
					requireInFolder(folder, params[1]);
					downloadedFilePath = getApplication().getFilesDir()
							+ File.separator + "MusicAPP/" + params[1];
					output = new FileOutputStream(downloadedFilePath);
				}

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					downloadDialog
							.setProgress((int) ((total * 100) / lengthOfFile));
					// Worked example: 512 of 2048 bytes gives 512*100/2048 = 25. total is a long,
					// so total*100 does not overflow for large files. A content length of 0 makes
					// this division throw ArithmeticException, which the catch turns into a null
					// result.
					publishProgress("" + (int) ((total * 100) / lengthOfFile));
					// Writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();
				return downloadedFilePath;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		/**
		 * Canonical paths resolve ".." and symbolic links, so "../x.mp3" resolves to the folder's
		 * parent and fails the prefix test. The trailing separator keeps a sibling such as
		 * MusicAPP2 from matching MusicAPP.
		 */
		private void requireInFolder(File folder, String name)
				throws IOException {
			String base = folder.getCanonicalPath() + File.separator;
			if (!new File(folder, name).getCanonicalPath().startsWith(base)) {
				throw new IOException("Invalid file name: " + name);
			}
		}

		/**
		 * Runs on the UI thread and dismisses the dialog for every result; the notification
		 * appears only when a path came back.
		 */
		@Override
		protected void onPostExecute(String path) {
			// dismiss the dialog after the file was downloaded
			super.onPostExecute(path);
			downloadDialog.dismiss();
			if (path != null) {
				showDownloadNotification(path);
			}

		}

		/**
		 * Runs on the UI thread before doInBackground, so downloadDialog exists before the worker
		 * updates it. Any failure while building the dialog is silently caught.
		 */
		@Override
		protected void onPreExecute() {
			try {
				super.onPreExecute();

				downloadDialog = new ProgressDialog(MainActivity.this);
				downloadDialog.setProgressDrawable(getResources().getDrawable(
						R.drawable.my_progress_bar));
				downloadDialog.setTitle("Downloading Your request ...");
				downloadDialog.setMessage("Download in progress ...");
				downloadDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downloadDialog.setProgress(0);
				// The 0 to 100 scale matches the percentages computed in doInBackground.
				downloadDialog.setMax(100);
				downloadDialog.show();
				downloadDialog.setCancelable(false);
			} catch (Exception e) {

			}

		}

	}
}
