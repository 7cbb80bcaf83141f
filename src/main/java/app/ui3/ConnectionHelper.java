/*
 * Waits for the SDK connection state to become CONNECTED by polling it every 200 ms on a
 * background thread, then runs the caller's work and reports the outcome to a ConnectionListener.
 * The static ensureConnected path hands a polling task to ThreadHelper and runs a Runnable on
 * success. The instance path builds an AsyncTask whose onPostExecute re-reads the state and
 * executes a ChatTask. That path uses the listener and try limit given to the constructor and
 * keeps its task in connectTask so cancelConnect can stop it.
 */
package app.ui3;

import android.os.AsyncTask;

import app.ApplicationDelegate;

import chat2.ChatTask;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import rpc.BinderService.ConnectionState;

public class ConnectionHelper {
  private static final String TAG = "BizConnectionHelper";
  /**
   * Set by startConnectTask and cleared by cancelConnect; only the most recently started task is
   * tracked.
   */
  private AsyncTask<Void, Void, Void> connectTask;
  private ConnectionListener listener;
  /**
   * Number of state checks the instance task makes before it gives up.
   */
  private int maxTryCount;


  public interface ConnectionListener {
    void onCancelled2();

    void onStart();

    void onResult(boolean isConnected);
  }

  
  public ConnectionHelper(ConnectionListener listener, int maxTryCount) {
    this.listener = listener;
    this.maxTryCount = maxTryCount;
  }

  public static void ensureConnected(final Runnable runnable,
                                     final ConnectionListener listener, int tryCount) {
    ensureConnectedWithProxy(false, runnable, listener, tryCount);
  }

  /**
   * @param proxyEnabled If proxy is enabled, keep waiting without counting tries while the
   *                     proxy authentication is being processed.
   */
  public static void ensureConnectedWithProxy(final boolean proxyEnabled,
                                              final Runnable runnable,
                                              final ConnectionListener listener,
                                              final int maxTries) {
    ThreadHelper.executeBySingle(new ThreadHelper.Task<Boolean>() {
      private int tryCount = 1;

      @Override
      public Boolean doInBackground() throws Throwable {
        boolean isConnected = false;
        do {
          // There is no sleep before the first check, so an SDK that is already connected is
          // reported at once.
          if (tryCount > 1) {
            try {
              Thread.sleep(200L);
            } catch (InterruptedException e) {
              Log.e(TAG, "Interrupted !");
              // Restores the interrupt flag after the sleep is cut short; the loop then checks
              // again without waiting.
              Thread.currentThread().interrupt();
            }
          }
          isConnected = (SdkManager.getSdk().getConnectionState() == ConnectionState.CONNECTED);
          Log.v(TAG, "isConnected={}, isProxyEnabled={}", isConnected, proxyEnabled);

          if (!isConnected && proxyEnabled) {
            boolean isProcessingProxy = ApplicationDelegate.getInstance().isProxyAuthNeeded();
            Log.v(TAG, "isProcessingProxy={}", isProcessingProxy);
            if (isProcessingProxy) {
              // if we are processing the proxy authentication, just check if it's connected...
              Log.v(TAG, "try count={}", tryCount);
              // In a do-while, continue jumps to the while test without incrementing tryCount, so
              // time spent in proxy authentication uses up no tries.
              continue;
            }
          }

          Log.v(TAG, "try count={}", tryCount);
          tryCount++;
        } while (!isConnected && tryCount <= maxTries);
        return isConnected;
      }

      @Override
      public void onSuccess(Boolean result) {
        Log.d(TAG, "onSuccess() isConnected={}", result);
        if (!result) {
          if (listener != null) {
            listener.onResult(false);
          }
        } else {
          // onResult(true) is sent only after the runnable runs, so a null runnable gives no
          // result callback when connected.
          if (runnable != null) {
            runnable.run();

            if (listener != null) {
              listener.onResult(true);
            }
          }
        }
      }

      @Override
      public void onCancel() {
        if (null != listener) {
          listener.onCancelled2();
        }
      }

      @Override
      public void onFail(Throwable e) {
        Log.e(TAG, "onFail");
      }
    });
  }

  public void cancelConnect() {
    if (connectTask != null) {
      // cancel(true) interrupts the worker thread, cutting short a sleep; nulling the field makes
      // repeated calls do nothing.
      connectTask.cancel(true);
      connectTask = null;
    }
  }


  public <T, K> void startConnectTask(ChatTask<T, K> task, T t) {
    this.connectTask = new AsyncTask<Void, Void, Void>() {
      private int tryCount;

      @Override
      protected Void doInBackground(Void... params) {
        Log.d(TAG, "doInBackground: ");
        for (; ; ) {
          if (tryCount > 0) {
            try {
              Thread.sleep(200);
            } catch (InterruptedException e) {
              Log.e(TAG, "Interrupted");
              Thread.currentThread().interrupt();
            }
          }
          if (SdkManager.getSdk().getConnectionState() == ConnectionState.CONNECTED) {
            Log.i(TAG, "doTry: success after tried {} times", tryCount);
            return null;
          }
          tryCount += 1;
          // With maxTryCount 3, the checks at tryCount 0, 1 and 2 fail and raise it to 1, 2 and 3;
          // reaching 3 returns after three checks and two sleeps.
          if (tryCount == maxTryCount) {
            Log.i(TAG, "doTry: reach to the max {} times", maxTryCount);
            return null;
          } else {
            // try again
            Log.i(TAG, "doTry: already tried {} times", tryCount);
          }
        }
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        Log.d(TAG, "onPostExecute: ");
        // doInBackground returns nothing, so the state is read again here on the UI thread and may
        // differ from what the loop last saw.
        if (SdkManager.getSdk().getConnectionState() != ConnectionState.CONNECTED) {
          Log.d(TAG, "onPostExecute: connection disconnected");
          if (listener != null) {
            listener.onResult(false);
          }
        } else {
          Log.d(TAG, "onPostExecute: connected");
          // The ChatTask runs with t only on the connected branch, before the listener hears of
          // success.
          if (task != null) { // connection ready
            task.execute(t);
          }
          if (listener != null) {
            listener.onResult(true);
          }
        }
      }

      @Override
      protected void onCancelled() {
        Log.d(TAG, "onCancelled: ");
        if (listener != null) {
          listener.onCancelled2();
        }
      }

      @Override
      protected void onPreExecute() {
        Log.d(TAG, "onPreExecute: ");
        // Resetting here lets the first doInBackground pass skip the sleep.
        tryCount = 0;
        if (listener != null) {
          listener.onStart();
        }
      }

    };
    // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks rather than queuing on the
    // default serial executor; doInBackground ignores the Void arguments.
    connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
  }
}
