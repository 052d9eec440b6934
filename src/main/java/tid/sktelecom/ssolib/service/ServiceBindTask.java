/*
 * Binds, on its own thread, to the ReceiverService class inside the connector's target package,
 * using the connector as the ServiceConnection. On failure it logs the time elapsed since the
 * manager's start and reports failure to the manager. On success, the connector's callbacks take
 * over.
 */
package tid.sktelecom.ssolib.service;

import android.content.Context;
import android.content.Intent;

import app.security.SsoLog;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.manager.ServiceConnectionManager;

public class ServiceBindTask implements Runnable {

	private Context context;
	private ServiceConnector connector;
	private String packageName;
	private ServiceConnectionManager connectionManager;

	/**
	 * Copies the connector's package name when built, so communicationToService must set that name
	 * before creating this task.
	 */
	public ServiceBindTask(ServiceConnector connector) {

		this.connector = connector;
		context = connector.getContext();
		connectionManager = connector.getConnectionManager();
		packageName = connector.getPackageName();
	}

	@Override
	public void run() {

		Intent intent = new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setClassName(packageName, ReceiverService.class.getName());

		if (!context.bindService(intent, connector, Context.BIND_AUTO_CREATE)) {

			SsoLog.debugWithFields(DefaultConstants.tagPrefix, "Bind", "fail", context.getApplicationInfo().packageName,
				packageName + ","
					+ (null != connectionManager ? String.valueOf(System.currentTimeMillis() - connectionManager.getStartTime()) : ""));
			SsoLog.debug("bind fail:" + packageName + ", class=" + ReceiverService.class.getName());

			if (null != connectionManager)
				connectionManager.CallBackProcess(false, packageName, null);
		}
		else {
			SsoLog.debug("bind:" + packageName);
		}
	}

}
