package at.pervasive.rallyeweiz.networking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import at.pervasive.rallyeweiz.R;

import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;

/**
 * Singleton cache of server responses keyed by server + query. Metadata lives in shared
 * preferences; bodies live in files.
 */
public final class FileCache {
	private Handler handler;
	/**
	 * Counts outstanding requests per listener. Each getData adds one, each delivery or failure
	 * removes one, and cancel drops them all so pending results are not delivered.
	 */
	Map<DataReceivedListener, Integer> callback_handles;
	
	// ---------- CLEANUP PARAMETERS ------------- //
	Context ctx;
	private Resources res;
	private long cleanup_period_ms;
	
	// Cache scrubbing parameters: Max age and max size are used in
	// deciding where to drop cached items during cleanup (c.f. CacheCleanupTask).
	// Items with larger filesize and higher age are more likely to be evicted.
	long max_cache_size_bytes;
	// --------------------------------------------------
	
	public interface DataReceivedListener {
		public void onDataReceived(String data);
		public String onUpdateReceived(String old_data, String new_data);
	}
	
	public enum CacheType {
		CACHE,
		NO_CACHE,
		RECEIVE_UPDATES,
		NONVOLATILE
	}
	
	/**
	 * Serialized by Gson as a whole. put, remove and resetLastCleanup persist immediately;
	 * batchRemove does not, so callers must persist afterwards.
	 */
	private class Cache {
		private Map<String, DataInfo> data;
		private long last_cleanup;
		
		public Cache(){
			data = new HashMap<String, FileCache.DataInfo>();
			last_cleanup = System.currentTimeMillis();
		}
		
		/**
		 * Shallow copy: a background task can iterate its own map while the live one changes. The
		 * DataInfo objects are still shared.
		 */
		public Cache(Cache c){
			data = new HashMap<String, FileCache.DataInfo>(c.data);
			last_cleanup = c.last_cleanup;
		}
			
		public final DataInfo get(String key){ return data.get(key); }
		/**
		 * Gson can leave data null when the stored JSON lacks it; the loader treats that as
		 * corrupt.
		 */
		public final boolean isValid(){ return data != null; }
		
		public final void put(String key, DataInfo data){
			this.data.put(key, data);
			me.updateSharedPrefs();
		}
		
		public final void remove(String key){
			this.data.remove(key);
			me.updateSharedPrefs();
		}
		
		public final void batchRemove(String key){ data.remove(key); }
				
		public final Set<String> getKeys(){ return data.keySet(); }
		
		public final boolean needsCleanup(long period){
			// With a period of 3600000 ms and the last cleanup two hours ago, this returns true.
			return (System.currentTimeMillis() - last_cleanup) > period;
		}
		
		public final void resetLastCleanup(){
			last_cleanup = System.currentTimeMillis();
			me.updateSharedPrefs();
		}
	}
	
	/**
	 * last_modified is the server time sent as If-Modified-Since (negative sends nothing).
	 * timestamp is the local fetch time, used for the refresh check and eviction age.
	 */
	private final class DataInfo {
		String my_key;
		long last_modified;
		String filename;
		CacheType type;
		long timestamp;
		String etag;
		
		public DataInfo(String my_key, long last_modified, String filename, CacheType type, String etag){
			this.my_key = my_key;
			this.last_modified = last_modified;
			this.filename = filename;
			this.type = type;
			this.timestamp = System.currentTimeMillis();
			this.etag = etag;
		}
	}
	
	static FileCache me;
	Cache cache; // synced to Shared Prefs
	
	public static synchronized FileCache getInstance(Context c){
		if(me == null)
			me = new FileCache(c);
		
		return me;
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper. The first getInstance must therefore run
	 * on a thread that has one; InstantCallback runs there.
	 */
	private FileCache(Context c){
		ctx = c;
		res = c.getResources();
		handler = new Handler();
		callback_handles = new HashMap<FileCache.DataReceivedListener, Integer>();
		
		// ---------- CLEANUP PARAMETERS ------------- //
		// Check & scrub cache at every invocation
		// where at least the configured period has passed
		// since the last scrub
		cleanup_period_ms = res.getInteger(R.integer.cache_cleanup_min_period);
		max_cache_size_bytes = res.getInteger(R.integer.cache_cleanup_max_cache_size);
		// ---------------------------------------------
		
		Gson gson = new GsonBuilder().create();
		String 				shared_pref_name = res.getString(R.string.preference_file_cache);
		String				shared_pref_cache = res.getString(R.string.pref_field_cache_info);
		SharedPreferences 	shared_pref = c.getSharedPreferences(shared_pref_name, Activity.MODE_PRIVATE);
		
		String s = shared_pref.getString(shared_pref_cache, "");
		if(!s.equals("")){
			try {
				cache = gson.fromJson(s, Cache.class);
				
				// Integrity check to ensure no NullPointerExceptions occur
				if(!cache.isValid())
					throw new JsonSyntaxException("Corrupted JSON from shared preferences.");
			} catch (JsonSyntaxException jsonex) {
				SharedPreferences.Editor editor = shared_pref.edit();
				editor.remove(shared_pref_cache);
				// Push initial cache info to Shared Prefs
				cache = new Cache();
				editor.putString(shared_pref_cache, gson.toJson(cache));
				editor.commit();
			}
		} else {
			// Push initial cache info to Shared Prefs
			cache = new Cache();
			SharedPreferences.Editor editor = shared_pref.edit();
			editor.putString(shared_pref_cache, gson.toJson(cache));
			editor.commit();
		}
	}
	
	/* If there is cached data available, return it; if it is older than the refresh period,
	 * additionally launch an AsyncTask to update it from the server.
	 * 
	 * Otherwise, register a callback to be invoked when data has been received, and launch an AsyncTask
	 * to fetch new data from the server.
	 * 
	 * The DataReceivedListener callback receives the updated data object from the server, or the
	 * locally cached data (or null if there is none) if the server lookup failed.
	 */
	public final synchronized String getData(String server, String query, long refresh_period_ms, 
				DataReceivedListener callback, CacheType type){
		
		Integer handle_count = callback_handles.get(callback);
		// No handles exist
		if(handle_count == null){
			callback_handles.put(callback, 1);
		} else {
			callback_handles.put(callback, handle_count + 1);
		}
		
		      String key       = server + query;
		final DataInfo my_info = cache.get(key);
		String ret = null;
		
		// NO_CACHE always fetches, even when an entry exists, and never triggers a cleanup here.
		if(my_info == null || type == CacheType.NO_CACHE){
			new FetchDataTask().execute(server, query, callback, type, null, null, false);
		} else {
			long cur_time = System.currentTimeMillis();
			
			boolean refresh_required = false;
			if(my_info != null){
				// A negative refresh period means "never refresh"
				if(refresh_period_ms >= 0 && cur_time - my_info.timestamp > refresh_period_ms){
					refresh_required = true;
				}
			}
			
			boolean cleanup_cache = cache.needsCleanup(cleanup_period_ms);
			
			// On a read failure readFromFile also drops the entry, so the fetch below starts from
			// scratch.
			ret = me.readFromFile(my_info);
			
			if(ret == null){
				new FetchDataTask().execute(server, query, callback, type, null, null, cleanup_cache);
				// The cleanup is launched from the fetch's onPostExecute instead, so it is not
				// started twice.
				cleanup_cache = false;
			} else if(refresh_required){
				new FetchDataTask().execute(server, query, callback, type, my_info, ret, cleanup_cache);
				cleanup_cache = false;
			} else {
				// Posting makes the callback fire after getData has returned, never from inside
				// this call.
				handler.post(new InstantCallback(ret, callback, my_info.timestamp, type));
			}
			
			if(cleanup_cache){
				// The task gets a snapshot copy, so the background thread never iterates the live
				// map.
				new CacheCleanupTask().execute(new Cache(this.cache), ctx.getCacheDir());
			}
		}
		
		// Cached content or null. In both cases the callback still fires later.
		return ret;
	}
	
	/**
	 * Removes every handle at once. Pending tasks then still update the cache but skip the
	 * callback.
	 */
	public final void cancel(DataReceivedListener callback){
		callback_handles.remove(callback);
	}
	
	final synchronized void updateSharedPrefs(){
		Gson gson = new GsonBuilder().create();
		String 				shared_pref_name = res.getString(R.string.preference_file_cache);
		String				shared_pref_cache = res.getString(R.string.pref_field_cache_info);
		SharedPreferences.Editor 	shared_pref = ctx.getSharedPreferences(shared_pref_name, Activity.MODE_PRIVATE).edit();
		shared_pref.putString(shared_pref_cache, gson.toJson(cache));
		shared_pref.commit();
	}
	
	/**
	 * NONVOLATILE data lives in the app files directory, all other types in the cache directory.
	 * Any failure drops the cache entry, which is persisted, and returns null.
	 */
	final String readFromFile(DataInfo data_info){
		final int bsize = 1024;
		byte[] buf = new byte[bsize];
		int n;
		ByteArrayOutputStream sbob = new ByteArrayOutputStream();
		boolean ok = true;
		String filename = data_info.filename;
		File cache_file = null;
		
		FileInputStream fis = null;
		try {
			if(data_info.type == CacheType.NONVOLATILE){
				fis = ctx.openFileInput(filename);
			} else {
				cache_file = new File(ctx.getCacheDir(), filename);
				fis = new FileInputStream(cache_file);
			}
			
	        while((n = fis.read(buf, 0, bsize)) > 0){
	        	sbob.write(buf, 0, n);
	        }
			fis.close();
		} catch(FileNotFoundException fnetex){
			ok = false;
		} catch (IOException ioex) {
			ok = false;
			// A read error deletes the partial file; a missing file only loses its entry.
			if(cache_file != null)
				cache_file.delete();
			else
				ctx.deleteFile(filename);
		} finally {
			AQUtility.close(fis);
		}
		
		String ret = null;
		
		if(ok){
			ret = new String(sbob.toByteArray(), StandardCharsets.UTF_8);
		} else {
			cache.remove(data_info.my_key);
		}
		
		return ret;
	}
	
	/**
	 * Returns false if the file cannot be opened or written. After a write error the partial file
	 * is deleted.
	 */
	final synchronized boolean writeToFile(DataInfo data_info, String data){
		boolean ok = true;
		FileOutputStream fos = null;
		File cache_file = null;
		String filename = data_info.filename;
		try {
			if(data_info.type == CacheType.NONVOLATILE){
				fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
			} else {
				cache_file = new File(ctx.getCacheDir(), filename);
				fos = new FileOutputStream(cache_file);
			}
			
			fos.write(data.getBytes(StandardCharsets.UTF_8));
			fos.close();
		} catch (FileNotFoundException fnetex){
			return false;
		} catch (IOException ioex){
			if(cache_file != null)
				cache_file.delete();
			else
				ctx.deleteFile(filename);
			return false;
		} finally {
			AQUtility.close(fos);
		}
		
		return ok;
	}
	
	
	private final class FetchDataTask extends AsyncTask<Object, Void, HttpComms.ServerResponse> {
		private DataReceivedListener callback;
		private CacheType type;
		private String cache_key;
		private String old_content;
		private boolean do_cleanup;
		
		@Override
		protected final HttpComms.ServerResponse doInBackground(Object... params){
			String server = (String) params[0];
			String query  = (String) params[1];
			cache_key     = server + query;
		    
			callback = (DataReceivedListener) params[2];
			type = (CacheType) params[3];
			DataInfo my_info = (DataInfo) params[4];
			old_content = (String) params[5];
			do_cleanup = (Boolean) params[6];
			
			Header [] req_headers = null;
			if(my_info != null){
				ArrayList<Header> request_headers = new ArrayList<Header>();
				
				long req_time = my_info.last_modified;
				if(req_time >= 0){
					String dateStr = HttpComms.HTTP_DATE_FORMAT.format(new Date(req_time));
					request_headers.add(new BasicHeader("If-Modified-Since", dateStr));
				}
				
				String etag = my_info.etag;
				if(etag != null){
					request_headers.add(new BasicHeader("If-None-Match", etag));
				}
				
				// Without any validator, headers stay null and the request is unconditional.
				if(!request_headers.isEmpty()){
					req_headers = new Header[request_headers.size()];
					request_headers.toArray(req_headers);
				}
			}
			
			HttpComms.ServerResponse response = HttpComms.doHttpQuery(server, query, req_headers);
			return response;
		}
		
		@Override
		protected final void onPostExecute(HttpComms.ServerResponse response){
			// Run the cleanup deferred by getData()
			if(do_cleanup){
				new CacheCleanupTask().execute(new Cache(FileCache.this.cache), ctx.getCacheDir());
			}
			
			// Looked up again here, because the entry may have been added or removed since getData
			// ran.
			DataInfo my_info = cache.get(cache_key);
			
			// Release one handle of the callback
			boolean callback_alive = true;
			Integer num_handles = callback_handles.get(callback);
			// No count means the listener was cancelled. The response still updates the cache but
			// is not delivered.
			if(num_handles == null){
				num_handles = 0;
				callback_alive = false;
			} else if(num_handles > 1){
				callback_handles.put(callback, num_handles - 1);
			} else {
				callback_handles.remove(callback);
			}
			
			if(response != null && (response.status == HttpStatus.SC_OK || response.status == HttpStatus.SC_NOT_MODIFIED)){
				long timestamp = System.currentTimeMillis();
				
				// No cache info exists, so this is first-time request; need to create it
				if(my_info == null && type != CacheType.NO_CACHE){
					// The name is the fetch time plus a number from 0 to 99, e.g. "1234_56". The
					// cleanup recognizes this pattern when deleting unreferenced files.
					String filename = String.format(Locale.GERMAN, "%d_%d", timestamp, (int)(Math.random()*100));				
					my_info = new DataInfo(cache_key, response.last_modified, filename, type, response.etag);
					cache.put(cache_key, my_info);
				} else if(my_info != null) { // Existing cache info entry; update
					my_info.timestamp = timestamp;
					my_info.last_modified = response.last_modified;
					my_info.etag = response.etag;
				}
				
				if(callback_alive){
					if(type == CacheType.RECEIVE_UPDATES){
						// For RECEIVE_UPDATES the listener's merged result replaces the body, and
						// that result is what gets written to the file.
						response.data = callback.onUpdateReceived(old_content, response.data);
					} else if (response.status == HttpStatus.SC_NOT_MODIFIED){
						// A 304 carries no body, so the previously cached content is delivered.
						callback.onDataReceived(old_content);
					} else {
						callback.onDataReceived(response.data);
					}
				}
				
				// Do not write data to file if we know
				// that the file hasn't been changed
				if(my_info != null && response.status != HttpStatus.SC_NOT_MODIFIED){
					// Write file out to disc
					boolean success = writeToFile(my_info, response.data);
					if(!success){
						// Drops the entry so it does not point at a missing or partial file.
						cache.remove(my_info.my_key);
					}
				}
			// Something went wrong with the server
			} else {
				// Feed the callback with local data 
				if(callback_alive){
					if(my_info != null){
						// readFromFile returns null and drops the entry if the file is unreadable;
						// the listener then gets null.
						String data = FileCache.me.readFromFile(my_info);
						callback.onDataReceived(data);
					} else {
						callback.onDataReceived(null);
					}
				}
			}
		}
	}
	
	/**
	 * Runs on the handler's thread and consumes one handle, exactly like a finished FetchDataTask.
	 */
	private final class InstantCallback implements Runnable {
		private DataReceivedListener callback;
		private String data;
		private long timestamp;
		private CacheType type;
		
		public InstantCallback(String data, DataReceivedListener callback, long timestamp, CacheType type){
			this.data = data;
			this.callback = callback;
			this.timestamp = timestamp;
			this.type = type;
		}
		
		@Override
		public final void run(){
			Integer handle_count = FileCache.this.callback_handles.get(callback);
			if(handle_count != null){
				if(handle_count > 0){// only fire if callback is not already obsoleted by another callback
					if(type == CacheType.RECEIVE_UPDATES)
						this.callback.onUpdateReceived(data, null);
					else
						this.callback.onDataReceived(this.data);
				}
				
				// And in any case: decrement the handle count by one
				if(handle_count > 1)
					FileCache.this.callback_handles.put(callback, handle_count - 1);
				else 
					FileCache.this.callback_handles.remove(callback);
			}
		}
	}
	
	/* Remove orphan files & expired references, remove data 
	 * while the total file size exceeds the configured maximum */
	private final class CacheCleanupTask extends AsyncTask<Object, Void, Set<String>> {
		private CacheCleanupTask(){
		}
		
		@Override
		protected final Set<String> doInBackground(Object... params){
			Set<String> orphan_fnames = new HashSet<String>();
			Set<String> files = new HashSet<String>();
			
			// Map filenames to keys so that we can later delete these entries
			Map<String, String> fname_to_key = new HashMap<String, String>();
			
			Cache cache = (Cache) params[0];
			for(String key : cache.getKeys()){
				DataInfo data_info = cache.get(key);
				// Nonvolatile files live in the files directory, not the cache directory
				if(data_info != null && data_info.type != CacheType.NONVOLATILE){
					orphan_fnames.add(data_info.filename);
					fname_to_key.put(data_info.filename, key);
				}
			}
			
			File[] cache_files        = ((File) (params[1])).listFiles();
			long   total_filesize     = 0L;
			
			/* Collect the names of the files in the cache directory
			 * and their total size
			 */
			
			for(File file : cache_files){
				files.add(file.getName());
				total_filesize += file.length();
			}
			
			/* Check which files have corresponding entries and which don't
			 */
			Set<String> both = new HashSet<String>(orphan_fnames);
			both.retainAll(files);
			orphan_fnames.removeAll(both);
			files.removeAll(both);
			// Now: files contains <cacheDir>/files only
			//      orphan_fnames contains Shared Prefs entries only
			//      both contains filename for cache entries that have a corresponding file
			
			// 1) Files without entries: delete those that look like cache files
			for(String file : files){
				// Only names shaped like generated cache files are deleted; other files in the
				// cache directory are kept.
				if(file.matches("[0-9]*_[0-9]*")){
					File f = new File(ctx.getCacheDir(), file); 
					total_filesize -= f.length();
					f.delete();
				}
			}
			
			// 2) Entries without files: Entry is obsolete => delete
			//orphan_fnames already contains what it takes
			
			// 3) Can the files be kept?
			if(total_filesize > max_cache_size_bytes){
				// 3a) No, the files must be removed. Entries with the highest
				// product of age and relative file size are evicted first
				long cur_time = System.currentTimeMillis();
				
				SortedMap<Double, Pair<DataInfo, File>> sorted_cache_files = new TreeMap<Double, Pair<DataInfo,File>>();
				
				for(String key : cache.getKeys()){
					DataInfo data_info = cache.get(key);
					if(both.contains(data_info.filename)){
						File cache_file = new File(ctx.getCacheDir(), data_info.filename);
						
						// The score is age times share of total size. A 600000 ms old file holding
						// a quarter of the bytes scores 150000.
						double score = (cur_time - data_info.timestamp) * ((double) cache_file.length() / total_filesize);
						
						sorted_cache_files.put(score, new Pair<DataInfo, File>(data_info, cache_file));
					}
				}
				
				Double  	k;
				Pair<DataInfo, File> pr;
				while(total_filesize > max_cache_size_bytes && !sorted_cache_files.isEmpty()){
					// The highest score is evicted first. The loop stops once under the limit or
					// when no candidates remain.
					k = sorted_cache_files.lastKey();
					pr = sorted_cache_files.remove(k);
					
					total_filesize -= pr.second.length();
					pr.second.delete();
					// Marking the evicted file as an orphan also removes its entry.
					orphan_fnames.add(pr.first.filename);
				}
			} // else 3b) Yes. Nothing left to do.
			
			// Now get all entries whose files have gone missing:
			// => Cache file is obsolete; delete entry
			Set<String> entries_to_remove = new HashSet<String>();
			for(String fname : orphan_fnames){
				entries_to_remove.add(fname_to_key.get(fname));
			}
			
			return entries_to_remove;
		}
		
		@Override
		protected final void onPostExecute(Set<String> result){
			for(String key : result){
				cache.batchRemove(key);
			}
			
			cache.resetLastCleanup();
		}
	}
}
