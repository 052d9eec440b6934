/*
 * Drives one bind-and-sync exchange with another app's ReceiverService. communicationToService
 * stores the target package and arguments, then starts a ServiceBindTask that reads them back.
 * When the system connects, a TokenSyncTask on a new thread receives this connector and the
 * binder. The bound flag is set on connect and cleared on disconnect or unbind, which keeps unbind
 * from calling unbindService twice.
 */
package tid.sktelecom.ssolib.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.security.SsoLog;

import tid.sktelecom.ssolib.manager.ServiceConnectionManager;

public class ServiceConnector implements ServiceConnection {

	private Context context;
	private String packageName;
	private ServiceConnectionManager connectionManager;
	private boolean bound = false;

	private Object[] args;

	public ServiceConnector(Context applicationContext, ServiceConnectionManager connectionManager) {

		this.connectionManager = connectionManager;
		this.context = applicationContext;
	}

	protected Object[] getArgs() {

		return args;
	}

	protected Context getContext() {

		return context;
	}

	protected String getPackageName() {

		return packageName;
	}

	public void communicationToService(final String packageName, final Object[] args) {

		SsoLog.debug(packageName);

		// Each call overwrites these fields, so one connector holds only the latest target and
		// arguments.
		this.packageName = packageName;
		this.args = args;

		new Thread(new ServiceBindTask(this)).start();
	}

	protected ServiceConnectionManager getConnectionManager() {

		return connectionManager;
	}

	protected void unbind() {

		// Exceptions from unbindService are logged and swallowed, and bound then stays true.
		try {
			SsoLog.debug("_BIND_, call unbindService");
			if (bound) {
				SsoLog.debug("_BIND_, unbindService");
				context.unbindService(this);
				bound = false;
			}
		}
		catch (Exception e) {
			SsoLog.warn(e.toString());
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {

		SsoLog.debug("onServiceConnected name=" + name.getPackageName());

		// 연결된 서비스 처리는 별도 Thread 에서 실행하며, 이때 ServiceConnector 객체를 넘겨준다.
		// Marked bound before the task starts: the task may finish (and unbind) before this
		// method returns.
		bound = true;
		new Thread(new TokenSyncTask(this, name, binder)).start();

		SsoLog.debug("_BIND_, bindService");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

		SsoLog.debug("onServiceDisconnected name=" + name.getPackageName());

		// Clearing the flag makes a later unbind skip unbindService.
		bound = false;
	}

}
