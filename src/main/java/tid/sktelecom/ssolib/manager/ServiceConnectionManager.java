/*
 * Runs token sync jobs one at a time across the packages saved in the token store. StartSync
 * either starts a job or queues it while another is running. connectToPackages hands this manager
 * to a ServiceConnector for each other installed package, and pendingCount counts the replies
 * still awaited. Each CallBackProcess merges the returned tokens into tokenMap. The last reply may
 * store the merged tokens, reports to the SyncDelegate, and then starts the next queued job or
 * clears the syncing flag.
 */
package tid.sktelecom.ssolib.manager;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import app.security.SdkState;
import app.security.SsoLog;

import app.prefs.SsoTokenStore;

import tid.sktelecom.ssolib.JNIModule;
import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.service.ServiceConnector;
import tid.sktelecom.ssolib.service.SyncDelegate;

/**
 * This class processes background async task entirely.
 */
public class ServiceConnectionManager {
	
	/**
	 * Number of colon-separated fields in a full token. CallBackProcess also accepts 5-field
	 * tokens, but setMyTokens keeps only 8-field ones.
	 */
	public final static int TOKEN_LENGTH = 8;

	/**
	 * Replies still awaited for the current job. It is reset by connectToPackages and decremented
	 * once per CallBackProcess; the job finishes when it reaches zero.
	 */
	private int pendingCount = 0;	
	
	/**
	 * Parameters of the running job. Element 0 is cast to Integer to get the job type that
	 * CallBackProcess reports to the delegate.
	 */
	private Object[] syncParams;
	
	private SsoTokenStore dbHandler;
	
    private SyncDelegate syncDelegate;	

    /**
     * Token strings keyed by their first field. setMyTokens must create it before a job of type 0
     * or 4 finishes, because the finishing step reads its size.
     */
    private HashMap<String, String> tokenMap;
    
    private Context context;
    
	private ArrayList<String> PackageList;
	
	private long startTime;
	
	/**
	 * Jobs that arrive while a sync is running. They are polled one per finished job.
	 */
	private LinkedBlockingQueue<Object[]> jobQueue;
	
	/**
	 * The syncing flag is read and written only under lock, a separate monitor from the one the
	 * synchronized methods use.
	 */
	private boolean syncing;
	private Object lock;
	
	public ServiceConnectionManager(Context context, SyncDelegate delegate) {
		jobQueue = new LinkedBlockingQueue<Object[]>();
		lock = new Object();
		syncing = false;

		// If getApplicationContext throws, the caller's context is kept as it is.
		if(!(context instanceof Application)) {
			try {
				context = context.getApplicationContext();
			} catch(Exception ex) {
				SsoLog.warn(ex.getMessage());
			}
		}
		
		this.context = context;
		this.dbHandler = SSOInterface.getDBHandler(context);
		this.syncDelegate = delegate;		
		this.PackageList = new ArrayList<String>();
	}

	private boolean isSyncing() {
		synchronized(lock) {
			return syncing;
		}
	}
	
	/**
	 * This method is called after every task is finished..<br>
	 * When every task is over, SDK start to insert ones into database.<br>
	 * @param isSuccess	whether the task succeeded
	 * @param appname		application name ( ex)com.test.app )
	 * @param value			array data which containts several token
	 */
	public synchronized void CallBackProcess(boolean isSuccess, String appname, String[] value) {
		pendingCount--;
		
		SsoLog.debug("SyncTokenTask PackageName = " + appname + 
				", values.length = " + ((value != null) ? value.length : "0") + 
				", IPCListCount = " + pendingCount);

		if(isSuccess && value != null) {	
			for(int i=0; i<value.length; i++) {
				if(value[i] == null) {
					continue;
				}
				// A token is valid only with 5 or 8 fields; null entries and other sizes are
				// skipped.
				String[] token = value[i].split(":");
				if(token.length != 5 && token.length != TOKEN_LENGTH) {
					SsoLog.debug("SyncTokenTask skip malformed token from " + appname);
					continue;
				}
				
				String currToken = tokenMap.get(token[0]);
				if(currToken == null) {
					tokenMap.put(token[0], value[i]);
				} else {
					String[] currArray = currToken.split(":");
					// Because && binds tighter than ||, the stored entry is replaced either when
					// it has a bad field count or when its field 4 is numerically smaller. For
					// example, an incoming 20 replaces a stored 10, while an incoming 5 does not.
					if(currArray.length != 5 && currArray.length != TOKEN_LENGTH || Long.valueOf(currArray[4]) < Long.valueOf(token[4])) {
						tokenMap.put(token[0], value[i]);
					}
				}
			}
		}

		// all connections answered: store the collected tokens and finish this job
		if(pendingCount == 0) {
			// Only job types 0 and 4 write the merged map to the database; other types only
			// notify.
			if(((Integer) syncParams[0]) == 0 || ((Integer) syncParams[0]) == 4) {
				String[] array = new String[tokenMap.size()];
				
				int j = 0;
				Collection<String> values = tokenMap.values();

				for(String str : values) {
					array[j] = str;
					j++;
				}
				SsoLog.debugWithTag(SsoLog.getTag(), "SyncTokenTask PackageName = " + appname + ", put Token...........................");
				// insert values into database
				dbHandler.insertTokens(array);
			}
			
			SdkState.onSyncFinished();
			
		    // The delegate receives only the values from the final reply, not the merged map.
		    syncDelegate.syncStatus((Integer) syncParams[0], isSuccess, value);
		    
		    Object[] obj = null;
		    // The next job starts inside this still-synchronized call, so syncing stays true and
		    // no new caller can slip in between jobs.
		    synchronized(jobQueue) {
			    obj = jobQueue.poll();
		    }
		    
		    if(obj != null) {
			    SsoLog.debug("SYNC_QUEUE find job !!!");
			    connectToPackages(obj);
		    } else {
		    	SsoLog.debug("SYNC_QUEUE no more job !!!");
		    	setSyncing(false);
		    }
		}
	}

	/**
	 * The synchronized block together with the syncing flag makes sure only one job runs at a
	 * time; later callers are queued in arrival order.
	 */
	public synchronized void StartSync(Object[] param) {
		if(isSyncing()) {
			SsoLog.debug("SYNC_QUEUE offer job !!!");
			synchronized(jobQueue) {
				jobQueue.offer(param);
			}
		} else {
			// start processing
			SsoLog.debug("SYNC_QUEUE StartSync start immediately");
			setSyncing(true);
			connectToPackages(param);
		}
	}
		
	public long getStartTime() {
		return startTime;
	}

	/*
	 * make package list for future use.
	 */
	public void loadPackageName() {
		String[] packages = null;
		String packageListVersion = null;
		
		try {
			// The package list arrives as one '|'-separated string. If either native call throws,
			// nothing is saved.
			packages = JNIModule.getPackageList().split("\\|");
			packageListVersion = JNIModule.getPackageListVersion();
			
			SsoLog.debug("packageListVersion=" + packageListVersion);
		} catch (Exception e) {
			SsoLog.warn(e.toString());
		}
		
		if(packageListVersion != null && packages != null && packages.length > 0) {
			dbHandler.savePackages(packageListVersion, packages);
		}
	}
	
	/**
	 * Rebuilds the token map from a '|'-separated token string.
	 * @param tokens
	 */
	public void setMyTokens(String tokens) {
		// create new mMap
		if(tokenMap == null) {
			tokenMap = new HashMap<String, String>();
			SsoLog.debug("SyncTokenTask create mMap");
		} else {
			tokenMap.clear();
			SsoLog.debug("SyncTokenTask clear mMap");
		}
		
		if(tokens != null) {
			String[] datas = tokens.split("\\|");
			for(int i=0; i<datas.length; i++) {
				String[] tokenAppkey = datas[i].split(":");
				// Entries without exactly TOKEN_LENGTH fields are dropped. An empty or null input
				// leaves an empty map.
				if(tokenAppkey.length == TOKEN_LENGTH) {
					tokenMap.put(tokenAppkey[0], datas[i]);
					SsoLog.debug("SyncTokenTask mMap put " + tokenAppkey[0]);
				}
			}
		}
	}
	
	private void setSyncing(boolean b) {
		synchronized(lock) {
			syncing = b;
		}
	}
	
	/**
     * This method have a responsibility to sync date between each application. 
     */
	private synchronized void connectToPackages(Object[] param) {
		// Starts the SDK's sync state and timing. CallBackProcess ends the state with
		// onSyncFinished when the count reaches zero.
		SdkState.onSyncStarted();
		
		startTime = System.currentTimeMillis();
		
		PackageList.clear();
		String[] packageName = dbHandler.getPackageNames();
		if(packageName == null || packageName.length <= 0) {
			packageName = new String[0];
		}
		// The count begins at the full list size and is decremented for each entry that does not
		// get a connection: this app itself, a null name, a package that is not installed, or any
		// exception.
		pendingCount = packageName.length;
		
		SsoLog.debug("package list count=" + pendingCount);
		
		syncParams = (Object[]) param;
		
		if(pendingCount > 0){
			ServiceConnector[] iServiceConnector = new ServiceConnector[packageName.length];
			PackageManager pMgr = context.getPackageManager();
			for(int i=0;i<packageName.length;i++){
				if(!context.getPackageName().equals(packageName[i])) {
					try{
						if(packageName[i] != null) {
							PackageInfo pi = pMgr.getPackageInfo(packageName[i].trim(),
						      PackageManager.GET_META_DATA);
							if(pi != null){
								SsoLog.debug("connect to service(" + packageName[i] + ")");
								iServiceConnector[i] = new ServiceConnector(context, this);
								iServiceConnector[i].communicationToService(packageName[i], param);
							}else{
								SsoLog.debug("[" + packageName[i] + "] is not installed");
								pendingCount--;
							}
						} else {
							pendingCount--;
						}
					}catch(PackageManager.NameNotFoundException e){
						SsoLog.debug("[" + packageName[i] + "] is not installed");
						pendingCount--;	
					}catch(Exception e2){
						SsoLog.debug(e2.getMessage());
						pendingCount--;
					}
				} else {
					pendingCount--;
				}
			}
			
			// Records how many connections are actually awaited for this job type.
			SdkState.recordSyncCount((Integer) syncParams[0], pendingCount);
		}
		
		if(pendingCount <= 0) {
			// callback 한번 호출해줌
			pendingCount = 1;
			CallBackProcess(false, null, null);
		}
	}
}
