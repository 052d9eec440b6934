/*
 * Runs one synchronization round against a bound SSO service once a connection arrives. It checks
 * the remote package with a native call and compares the service's major version with this SDK's.
 * It then performs the operation chosen by the first connector argument: token listing, revoke,
 * permission check, install check, encrypted user listing or device-id authorization. For services
 * on the newer protocol it afterwards exchanges the device id in one direction or the other,
 * encrypted with an AES helper keyed by this app's uid. Every path, including early returns and
 * exceptions, ends in the finally block, which hands the gathered tokens to the connection
 * manager's callback and unbinds.
 */
package tid.sktelecom.ssolib.service;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import app.security.AesCrypto;
import app.security.DeviceUtils;
import app.security.SsoLog;

import tid.sktelecom.ssolib.BindService;
import tid.sktelecom.ssolib.JNIModule;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.manager.ServiceConnectionManager;

public class TokenSyncTask
  implements Runnable
{
  private ServiceConnector connector;
  private Context context;
  private ComponentName mName;
  private IBinder mService;
  /**
   * Connector arguments: index 0 must hold an Integer sync type and index 1 a String value. A
   * wrong type throws ClassCastException, which the catch in run logs.
   */
  private Object[] mSettings;
  private ServiceConnectionManager manager;
  private String packageName;
  /**
   * Stays null unless sync type 0 or 4 fills it, and is passed to the callback as it stands.
   */
  private String[] tokens;
  
  /**
   * Reads context, manager, package name and arguments from the connector once, here, so run uses
   * these stored references.
   */
  public TokenSyncTask(ServiceConnector paramServiceConnector, ComponentName paramComponentName, IBinder paramIBinder)
  {
    this.connector = paramServiceConnector;
    this.mName = paramComponentName;
    this.mService = paramIBinder;
    this.context = this.connector.getContext();
    this.manager = this.connector.getConnectionManager();
    this.packageName = this.connector.getPackageName();
    this.mSettings = this.connector.getArgs();
  }
  
  /**
   * Returns true when Android's Base64 decoder with default flags accepts the string. The decoded
   * bytes are discarded.
   */
  private boolean isBase64(String paramString)
  {
    try
    {
      Base64.decode(paramString, 0);
      return true;
    }
    catch (IllegalArgumentException e) {}
    return false;
  }
  
  @Override
  public void run()
  {
    try
    {
      SsoLog.debug("SyncTokenTask onServiceConnected");
      BindService service = BindService.Stub.asInterface(this.mService);
      int syncType = ((Integer)this.mSettings[0]).intValue();
      String value = (String)this.mSettings[1];
      SsoLog.debug(value);
      // Unless the native check returns 1 for the connected package, no remote call is made,
      // though the finally block still reports and unbinds.
      if (JNIModule.AuthCheck(this.context, this.mName.getPackageName()) != 1)
      {
        SsoLog.debug("SyncTokenTask invalid package");
        return;
      }
      SsoLog.debug("SyncTokenTask syncType=" + syncType + ", value=" + value);
      String version = service.getVersion();
      boolean majorEquals;
      boolean newProtocol;
      String[] versionParts;
      // Needs at least three dot-separated parts; with only two, both flags stay false and the
      // task returns at the major check. A non-numeric part throws NumberFormatException, which
      // the outer catch handles. For example, minor 2 passes whatever the patch, while minor 1
      // needs a patch of 30653 or more.
      if ((version != null) && ((versionParts = version.split("\\.")).length > 2))
      {
        majorEquals = DeviceUtils.getVersionPart(DeviceUtils.VersionPart.MAJOR).equals(versionParts[0]);
        // false only for versions x.(<=1).(<30653)
        newProtocol = (Long.parseLong(versionParts[1]) > 1L) || (Long.parseLong(versionParts[2]) >= 30653L);
      }
      else
      {
        majorEquals = false;
        newProtocol = false;
      }
      SsoLog.debug("SyncTokenTask is SDK Version equals=" + majorEquals);
      if (!majorEquals)
      {
        SsoLog.debug("Major version is not equals. this version=" + DefaultConstants.sdkVersion + ", target version=" + version);
        return;
      }
      // Each branch passes the value or the SDK version to one remote call and only logs the
      // result, except types 0 and 4, which store tokens.
      if (syncType == 3)
      {
        SsoLog.debug("SyncTokenTask update result=" + service.isInstalled(DefaultConstants.sdkVersion));
      }
      else if (syncType == 0)
      {
        this.tokens = service.listTokens(DefaultConstants.sdkVersion);
        SsoLog.debug("SyncTokenTask mName.getPackageName() = " + this.mName.getPackageName());
        SsoLog.debug("SyncTokenTask tokens length=" + (this.tokens != null ? String.valueOf(this.tokens.length) : "-1"));
      }
      else if (syncType == 1)
      {
        SsoLog.debug("SyncTokenTask status=" + service.revokeAccess(value, DefaultConstants.sdkVersion));
      }
      else if (syncType == 2)
      {
        SsoLog.debug("SyncTokenTask status=" + service.isPermitted(value, DefaultConstants.sdkVersion));
      }
      else if (syncType == 4)
      {
        if (newProtocol)
        {
          AesCrypto crypto = new AesCrypto(this.context, this.context.getApplicationInfo().uid);
          // The value is sent encrypted, and every entry of the reply is decrypted with the same
          // uid-keyed crypto.
          String[] users = service.listUsers(DefaultConstants.sdkVersion, crypto.encryptString(value));
          SsoLog.debug("_GET_3RD_, SyncTokenTask SyncTokenTask tokens length=" + (this.tokens != null ? String.valueOf(this.tokens.length) : "-1"));
          // first entry is the device id, the rest are encrypted tokens
          if ((users != null) && (users.length > 0))
          {
            try
            {
              String deviceId = crypto.decrypt(users[0]);
              if ((deviceId != null) && (deviceId.length() > 0)) {
                DeviceUtils.saveDeviceId(this.context, deviceId);
              }
            }
            catch (Exception e)
            {
              SsoLog.warn(e.toString());
            }
            // With a single entry no array is allocated and the loop does not run. A failed
            // decryption leaves its slot null, and the loop goes on.
            if (users.length > 1) {
              this.tokens = new String[users.length - 1];
            }
            for (int i = 1; i < users.length; i++) {
              try
              {
                this.tokens[(i - 1)] = crypto.decrypt(users[i]);
                SsoLog.debug("_GET_3RD_, decrypted token index=" + (i - 1));
              }
              catch (Exception e)
              {
                SsoLog.warn("_GET_3RD_, " + e.toString());
              }
            }
          }
        }
      }
      else if (syncType == 5)
      {
        if (newProtocol)
        {
          AesCrypto crypto = new AesCrypto(this.context, this.context.getApplicationInfo().uid);
          // A null or empty value skips the call. If the encrypted text fails the Base64 check,
          // the stored device id is reset and the encryption of the fresh id is sent instead.
          if ((value != null) && (value.length() > 0))
          {
            String encrypted = crypto.encryptString(value);
            SsoLog.debug("_DEVICE_ID_, status=" + service.isAuthorized(!isBase64(encrypted) ? crypto.encryptString(DeviceUtils.resetDeviceId(this.context)) : encrypted, DefaultConstants.sdkVersion));
          }
        }
      }
      else
      {
        SsoLog.debug("SyncTokenTask not defined syncType=" + syncType);
      }
      // device id exchange with newer services
      if (!newProtocol) {
        return;
      }
      AesCrypto crypto = new AesCrypto(this.context, this.context.getApplicationInfo().uid);
      // Type 0 pulls the device id from the service, types 1 and 2 push the local one, and other
      // types do nothing more.
      if (syncType == 0)
      {
        String key = service.getKeyForPackage(DefaultConstants.sdkVersion);
        // An empty key ends the run and leaves the stored id untouched, while a key that is not
        // Base64 discards the local id.
        if ((key == null) || (key.length() <= 0)) {
          return;
        }
        if (!isBase64(key))
        {
          DeviceUtils.resetDeviceId(this.context);
          return;
        }
        try
        {
          // A decryption failure is only logged, so the previously stored id remains.
          String deviceId = crypto.decrypt(key);
          if ((deviceId != null) && (deviceId.length() > 0)) {
            DeviceUtils.saveDeviceId(this.context, deviceId);
          }
          SsoLog.debug("_DEVICE_ID_, ssoGetDeviceId deviceId=" + deviceId);
        }
        catch (Exception e)
        {
          SsoLog.warn(e.toString());
        }
      }
      else if ((syncType == 1) || (syncType == 2))
      {
        // Only a non-empty local id is sent, with the same reset-and-resend fallback as type 5.
        String deviceId = DeviceUtils.getDeviceId(this.context, false);
        if ((deviceId != null) && (deviceId.length() > 0))
        {
          String encrypted = crypto.encryptString(deviceId);
          SsoLog.debug("_DEVICE_ID_, ssoPutDeviceId status=" + service.isAuthorized(!isBase64(encrypted) ? crypto.encryptString(DeviceUtils.resetDeviceId(this.context)) : encrypted, DefaultConstants.sdkVersion));
        }
      }
    }
    catch (Exception e)
    {
      // Remote, cast and parsing errors all end up here and then fall through to finally.
      SsoLog.error("bind fail:" + e.toString());
    }
    finally
    {
      // always report the result and unbind
      SsoLog.debug("SyncTokenTask SYNC_TIME_EACH(" + this.mSettings[0] + ")=" + (System.currentTimeMillis() - this.manager.getStartTime()));
      // Reports true even after a failure or an early return, together with whatever tokens were
      // gathered, possibly null.
      if (this.manager != null) {
        this.manager.CallBackProcess(true, this.packageName, this.tokens);
      }
      // Unbinding runs last, after the callback, on every path.
      this.connector.unbind();
    }
  }
}
