/*
 * Schedules page work through two single-slot pipelines that share state guarded by
 * synchronized(this). The download side takes a PageTask from downloadQueue and fetches the page
 * bytes on an AsyncTask. It writes them to the document's page path and XORs the file in place
 * with the app IV. The render side picks the first pending task whose page file exists and starts
 * a RenderThread. That thread XORs the file into a copy in the cache directory, opens it as
 * PdfPage or ImagePage, renders it and caches the bitmap in ImageLoader's memory cache. Both sides
 * report through MessageBroadcaster codes 1001 and 1002, and finishing one job starts the next;
 * initHandler must run before a memory-cache hit can be posted.
 */
package syrono.reader.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import syrono.reader.download.HttpFetcher;
import syrono.reader.utility.FileLogger;
import syrono.reader.utility.MessageBroadcaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

public class PageRenderer {
	private static PageRenderer instance = null;
	
	private final int initialPriority = 1;
	private final int defaultPriority = 1;
	/**
	 * Upper bound on pendingTasks; requestPage trims the tail down to this size after every
	 * insert.
	 */
	private final int maxPending = 5;
	
	/**
	 * Ids start at 1 and only grow. A render request whose page file is missing uses two ids: one
	 * for itself and one for the separate download task.
	 */
	private int nextTaskId = 1;
	
	private ArrayList<PageTask> pendingTasks = new ArrayList<PageTask>();
	/**
	 * Holds at most one task, because startNextRender only starts a thread when this list is
	 * empty.
	 */
	private ArrayList<PageTask> runningTasks = new ArrayList<PageTask>();
	
	private ArrayList<PageTask> downloadQueue = new ArrayList<PageTask>();
	/**
	 * Holds at most one task, because startNextDownload only starts when this list is empty, so
	 * downloads run one at a time in queue order.
	 */
	private ArrayList<PageTask> downloadingTasks = new ArrayList<PageTask>();
	
	private Handler handler;
	private PdfPage renderSource = new PdfPage();
	/**
	 * When true, a request for currentPage jumps to the front of both queues and aborts the
	 * running render.
	 */
	private boolean prioritized = false;
	private int currentPage = 0;
	
	public static enum RenderMode{
		Normal, Detail, Update
	}
	
	public static enum RenderQuality{
		Normal, Low
	}
	
	/**
	 * A request for one page of one document. id is set by requestPage, renderThread is set once
	 * the task starts rendering, and clipRect is only read in Update mode.
	 */
	public static class PageTask{
		public int id;
		public PageSource document;
		
		public int pageNumber;
		public RenderMode renderMode;
		public RenderQuality quality;
		
		public Point size;
		public Rect clipRect;
		
		public RenderThread renderThread;
		
		public boolean downloadOnly = false;
		
		public PageTask(PageSource document, int pageNumber, RenderMode renderMode, RenderQuality quality, Point size){
			this.document = document;
			this.pageNumber = pageNumber;
			this.renderMode = renderMode;
			this.quality = quality;
			
			this.size = size;
		}
		
		public void setDownloadOnly(boolean value){ this.downloadOnly = value; }
		
		/**
		 * Identity is document id, page number and render mode only; size, quality and clipRect
		 * are ignored. A second request for the same page at another size is therefore merged into
		 * the first by the duplicate checks and by contains/remove on the lists.
		 */
		@Override
		public boolean equals(Object o){
			PageTask other = (PageTask)o;
			return document.getId().equals(other.document.getId()) && 
					pageNumber == other.pageNumber && 
					renderMode == other.renderMode;
		}
	}
	
	/**
	 * Downloads one page file on an AsyncTask background thread and always ends in either
	 * downloadFailed or downloadFinished, which free the download slot.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Void> {
		private PageTask task;
		
		DownloadTask(PageTask task){
			this.task = task;
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			return downloadPdf(params);
		}
		
		protected Void downloadPdf(Void... params) {
            if (Looper.myLooper() == null)
                 Looper.prepare();
            
            PageResult result = new PageResult();
            result.task = this.task;
            
            FileLogger.logObject(this, "start download for " + this.task.document.getId() + " " + this.task.pageNumber);
            
            String fileUrl = this.task.document.getPageUrl(task.pageNumber);
            byte[] fileData = HttpFetcher.fetchBytes(fileUrl);
            // A null body counts as unavailable: the slot is freed, code 1001 is sent with the
            // task, and the next download starts.
            if(fileData == null){
            	FileLogger.logObject(this, "fail to download pdf " + fileUrl);
            	
            	//not available
				downloadFailed(task);
            } else {
            	String filePath = this.task.document.getPagePath(task.pageNumber);
            	try{
            		File pdfFile = new File(filePath);
            		
    				OutputStream os = new FileOutputStream(pdfFile.getPath());
					// The finally block closes the stream even if the write throws, so the
					// exception reaches the catch below with no open handle.
					try {
						os.write(fileData);
					} finally {
						os.close();
					}
					
					//encrypt the stored page
					DataCipher.getInstance().xorFileInPlace(filePath, AppConfig.getInstance().getIv());
					
            	}catch(Exception err){
            		// On a write or cipher error, downloadFinished is never called, so renders
            		// waiting on this page are not restarted from here.
            		err.printStackTrace();
            		
            		downloadFailed(task);
            		
            		return null;
            	}
            	
            	//download finished, let the pending renders go on
            	downloadFinished(task);
            }
			
			return null;
		}

	}
	
	public class PageResult{
		public PageTask task;
		
		public Bitmap bitmap;
	}
	
	/**
	 * Renders one task off the main thread. renderPage does the work, and run turns its outcome
	 * into a cancel, a silent drop after abort, or a broadcast result.
	 */
	private class RenderThread extends Thread{
		private PageTask task;
		private PageSource document = null;
		private Bitmap bitmap = null;
		private boolean aborted = false;
		
		RenderThread(PageTask task){
			this.task = task;
		}
		
        protected boolean renderPage() {
        	boolean success = false;
        	
        	String srcPath = this.task.document.getPagePath(this.task.pageNumber);
        	
        	// Only an exact PdfPage class gets a PdfPage renderer; every other PageSource class is
        	// rendered as an ImagePage.
        	if(this.task.document.getClass() == PdfPage.class)
        		this.document = new PdfPage();
        	else
        		this.document = new ImagePage();
        	
        	// The decrypted copy is named by the MD5 hex of the source path, so each page file
        	// maps to one fixed cache file that later renders of that page overwrite.
        	String decPath = AppSettings.context.getCacheDir() + "/render_" + md5Hex(srcPath);
        	if(!DataCipher.getInstance().xorFileWithKey(srcPath, decPath, AppConfig.getInstance().getIv())){
        		FileLogger.logObject(this, "fail to decrypt file " + srcPath);	
        		return false;
        	}

        	
        	// The renderer opens the decrypted copy; the page file itself stays in its XORed form
        	// on disk.
        	if (!this.document.open(decPath)) {
        		FileLogger.logObject(this, "fail to open pdf " + srcPath);
        		
        		return false;
        	}
        	
			// Update mode renders only the clipRect tile at the task size and needs a non-null
			// clipRect; other modes render the whole page.
			if(this.task.renderMode == RenderMode.Update)
				this.bitmap = this.document.renderTile(this.task.pageNumber, this.task.size, this.task.clipRect.left, this.task.clipRect.top, this.task.clipRect.width(), this.task.clipRect.height());
			else
				this.bitmap = this.document.renderPage(this.task.pageNumber, this.task.size);
			
			// aborted is set from another thread by abort. The bitmap is then recycled and success
			// stays true, so run takes its aborted branch instead of cancelRender. requestPage has
			// already moved this task back to pending.
			if(aborted){

	        	if(this.bitmap != null)
	        		this.bitmap.recycle();
	        	
	        	FileLogger.logObject(this, "render abort " + this.task.pageNumber);
	        	
	        	success = true;
	        	
			} else {
				//cache
				String cacheKey = cacheKey(this.task);
				// Update tiles are never cached, because cacheKey has no clip rectangle and would
				// mix tiles of one page.
				if(this.task.renderMode != RenderMode.Update)
					ImageLoader.getInstance().getMemoryCache().put(cacheKey, this.bitmap);
				
	        	// A null bitmap reports failure, which leads run to cancelRender.
	        	success = this.bitmap != null;
			}

            return success;
        }
		
		/**
		 * Only takes effect once renderPage has created the document. Called earlier, it neither
		 * releases nor flags, and the render finishes normally.
		 */
		public void abort(){ 
			if(this.document != null){
				this.document.release();
				aborted = true;
			}
		}
	
		@Override
		public void run(){
            if (Looper.myLooper() == null)
                 Looper.prepare();
            
            // On failure, cancelRender frees the slot, sends 1001 with the task id and starts the
            // next pending render.
            if(!renderPage()){
        		FileLogger.logObject(this, "fail to render page " + this.task.document.getId() + " " + this.task.pageNumber);
	        	
	        	//not available
				cancelRender(task);
            } else if(aborted){
				this.document.reset();
            } else {
				this.document.reset();
		    	
            	PageResult result = new PageResult();
            	result.task = this.task;
            	result.bitmap = this.bitmap;
		    	// notifyRendered frees the running slot first, which starts the next render, and
		    	// then broadcasts 1002 with the bitmap.
		    	notifyRendered(result);
		    	
		    	FileLogger.logObject(this, "render page succeeded " + this.task.pageNumber);
            }
		}
	};
	
	
	/**
	 * Created on first call; later calls return the same object.
	 */
	public static PageRenderer getInstance(){
		if(instance != null)
			return instance;
		instance = new PageRenderer();
		return instance;
	}

	public PageRenderer(){
	}

	public static PageTask newTask(PageSource document, int pageNumber, RenderMode renderMode, RenderQuality quality, Point size){
		return new PageTask(document, pageNumber, renderMode, quality, size);
	}
	
	private String cacheKey(PageTask task){
		// Example: id "abc", page 3, Detail mode (ordinal 1), size 800x600 gives
		// "abc_3_1_800x600", so each size of a page is cached separately.
		return String.format(Locale.US, "%s_%d_%d_%dx%d", task.document.getId(), task.pageNumber, task.renderMode.ordinal(), task.size.x, task.size.y);	     
	}
	
	/**
	 * Same form without the size, e.g. "abc_3_0"; clearCachedPages uses it for disk-cache keys.
	 */
	private String cacheKeyFor(String id, int pageNumber, int renderMode){
		return String.format(Locale.US, "%s_%d_%d", id, pageNumber, renderMode);	     
	}
	
	private void cancelRender(final PageTask task){
        removeRunning(task);
		
		MessageBroadcaster.getInstance().sendWithArg(1001, task.id);
	}
	
	private void removeDownloading(final PageTask task){
		synchronized(this){
	    	if(downloadingTasks.contains(task))
	    		downloadingTasks.remove(task);
		}
	}
	
	/**
	 * Pending render tasks for this page stay in pendingTasks and are skipped by startNextRender
	 * until a page file appears.
	 */
	private void downloadFailed(final PageTask task){
        removeDownloading(task);
        
        MessageBroadcaster.getInstance().sendMessage(1001, task.id, 0, task);
        
        startNextDownload();
	}
	
	/**
	 * A new page file may make a waiting task renderable, so a render is attempted before the next
	 * download starts. The 1002 message here carries an empty PageResult.
	 */
	private void downloadFinished(final PageTask task){
        removeDownloading(task);
        
        PageResult result = new PageResult();
        MessageBroadcaster.getInstance().sendMessage(1002, task.id, 0, result);
		
        startNextRender();
        startNextDownload();

	}
	
	private void notifyRendered(final PageResult result){
        removeRunning(result.task);
		
		MessageBroadcaster.getInstance().sendMessage(1002, result.task.id, 0, result);
	}
	
	/**
	 * Takes the head of downloadQueue, so items added at index 0 are downloaded next.
	 */
	private synchronized void startNextDownload(){
		if(downloadingTasks.size() < 1 && downloadQueue.size() != 0){
			PageTask task = downloadQueue.get(0);
			downloadQueue.remove(0);
			downloadingTasks.add(task);		
			
			DownloadTask downloadTask = new DownloadTask(task);
			downloadTask.execute(null, null);
		}
	}
	
	/**
	 * Skips pending tasks whose page file is not yet on disk. If none is ready it returns and
	 * waits for downloadFinished to call again.
	 */
	private synchronized void startNextRender(){
		if(runningTasks.size() < 1 && pendingTasks.size() != 0){
			PageTask selected = null;
			for(final PageTask candidate : pendingTasks){
				if(candidate.document.hasPageFile(candidate.pageNumber)){
					selected = candidate;
					break;
				}
			}
			
			if(selected == null){
				FileLogger.logObject(this, "no available document to render");
				return;
			}
			
			RenderThread thread = new RenderThread(selected);
	        
	        selected.renderThread = thread;
	        runningTasks.add(selected);
			pendingTasks.remove(selected);
			
			thread.start();
		}
	}
	
	/**
	 * Hex form of the MD5 of the string's default-charset bytes; returns "" if MD5 is unavailable.
	 */
	private String md5Hex(String message) {
		String sig = "";
	
		try {
		    MessageDigest digest = MessageDigest.getInstance("MD5");
		    digest.update(message.getBytes());
		    byte[] messageDigest = digest.digest();
	
		    StringBuffer md5Hash = new StringBuffer();
	
		    for (int i = 0; i < messageDigest.length; i++) {
		        String h = Integer.toHexString(0xFF & messageDigest[i]);
		        md5Hash.append(h);
		    }
		    sig = md5Hash.toString();
		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		}
		
		return sig;
	}

	/**
	 * The Handler binds to the calling thread's looper. It is used to post memory-cache hits, so
	 * they are delivered after requestPage has returned the id.
	 */
	public void initHandler(){
		handler = new Handler();
	}
	
	/**
	 * Returns the id of an equal task already queued or downloading instead of adding a second
	 * one. New download-only tasks go to the front and are served before older ones.
	 */
	private int queueDownload(final PageTask task){
		FileLogger.logObject(this, "Download page " + task.pageNumber);

		for(PageTask thisTask : this.downloadQueue){
			if(thisTask.equals(task)){
				return thisTask.id;
			}
		}
		
		for(PageTask thisTask : this.downloadingTasks){
			if(thisTask.equals(task)){
				return thisTask.id;
			}
		}
		
		this.downloadQueue.add(0, task);
		
		//download
		startNextDownload();		
		
		return task.id;
	}
	
	/**
	 * The returned id may belong to an earlier equal task rather than this one, and broadcasts
	 * carry that id. Callers should match messages against the return value.
	 */
	public int requestPage(final PageTask task){
		synchronized(this){
			//assign id
			task.id = nextTaskId;
			nextTaskId++;
			
			//check if download is requested
    		if(task.downloadOnly){
    			return queueDownload(task);
    		}
    		
			
			FileLogger.logObject(this, "Render page " + task.pageNumber);
			
			//get from cache
			final String key = cacheKey(task);
			// A cache hit skips both queues. The result is posted through handler, so initHandler
			// must have run.
			if(task.renderMode != RenderMode.Update && ImageLoader.getInstance().getMemoryCache().get(key) != null){
				FileLogger.logObject(this, "load from memory cache");

				handler.post(new Runnable(){
					@Override
					public void run(){
						PageResult result = new PageResult();
						result.task = task;
						result.bitmap = ImageLoader.getInstance().getMemoryCache().get(key);
						
						notifyRendered(result);
					}
					
				});
			} else {
				// Update requests are never merged, so every tile request is queued.
				if(task.renderMode != RenderMode.Update){
					//check render queue
					for(PageTask thisTask : this.runningTasks){
						if(thisTask.equals(task)){
							FileLogger.logObject(this, "task in running");
							return thisTask.id;
						}
					}
								
					for(PageTask thisTask : this.pendingTasks){
						if(thisTask.equals(task)){
							FileLogger.logObject(this, "task in quene");
							return thisTask.id;
						}
					}
				}
							
				//abort the running render in favour of the current page
				if(this.runningTasks.size() > 0 && this.prioritized && this.currentPage == task.pageNumber){
					final PageTask lastTask = this.runningTasks.get(0);
					lastTask.renderThread.abort();
					runningTasks.remove(lastTask);
					pendingTasks.add(0, lastTask);
				}
				
				//add to render queue
	            if(this.prioritized && this.currentPage == task.pageNumber)
	            	pendingTasks.add(0, task);
	            else
	            	pendingTasks.add(task);
	            	
	            // With five tasks already pending, a task just appended at the tail is removed
	            // here at once. Its id is still returned and no message is sent for it.
	            while(pendingTasks.size() > maxPending)
	            	pendingTasks.remove(pendingTasks.size()-1);
	            
	            
				// The render task stays pending while a separate copy with a new id is queued for
				// download. downloadFinished then lets startNextRender pick up the original.
				if(task.document.hasPageFile(task.pageNumber)){
					//start rendering.
					startNextRender();
				} else {
					//add new task
					PageTask newTask = new PageTask(task.document, task.pageNumber, task.renderMode, task.quality, task.size);
		            newTask.document = task.document;
		            newTask.id = nextTaskId;
					nextTaskId++;
		            
		      	    //add to download queue
		            boolean downloadQueued = false;
		            
					if(this.prioritized && this.currentPage == task.pageNumber){
			        	downloadQueue.add(0, newTask);
			        	downloadQueued = true;
					}
						
		            if(!downloadQueued)
			            downloadQueue.add(newTask);
		
		            //download
					startNextDownload();		
				}
			}
			
			return task.id;
		}
	}

	/**
	 * Every path that ends a render comes here, and startNextRender chains the next pending task.
	 */
	private void removeRunning(final PageTask task){
		synchronized(this){
        	if(runningTasks.contains(task))
        		runningTasks.remove(task);
        	
			startNextRender();		
		}
	}
	

	/**
	 * For each page, removes the disk-cache entries keyed without size for Normal and Detail and
	 * the page image URL. It then empties the whole memory cache, not only this publication's
	 * bitmaps.
	 */
	public void clearCachedPages(Publication publication){
		synchronized(this){
			for(int i = 0; i < publication.getPageCount(); i++){
				PageEntry page = publication.getPage(i);
				
				String pageKey = cacheKeyFor(page.getDocId(), page.getSourcePageIndex(), RenderMode.Normal.ordinal());
				ImageLoader.getInstance().getDiskCache().remove(pageKey);
				
				pageKey = cacheKeyFor(page.getDocId(), page.getSourcePageIndex(), RenderMode.Detail.ordinal());
				ImageLoader.getInstance().getDiskCache().remove(pageKey);
				
				pageKey = publication.getPageImageUrl(i);
				ImageLoader.getInstance().getDiskCache().remove(pageKey);
				
			}
			
			ImageLoader.getInstance().getMemoryCache().clear();
		}
	}
	
	public boolean isPrioritized() {
		return prioritized;
	}

	/**
	 * Read together with currentPage in requestPage; neither value has any effect alone.
	 */
	public void setPrioritized(boolean prioritized) {
		this.prioritized = prioritized;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}
	
}
