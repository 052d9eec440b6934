/*
 * Runs on the requester's worker thread. It prepares a Looper, stores that looper and a
 * RequestHandler on the requester, posts 1001 to itself, and loops. The handler sends the request
 * on 1001. On 2001, 2002 or 2003 it forwards the same what and obj to the result handler, then
 * releases the requester, which quits this loop.
 */
package app.callback2;

import android.os.Looper;
import android.os.Message;

import app.security.SsoLog;

class RequestRunnable implements Runnable{

	final String url;
	final HttpRequester.SendType sendType;
	final ResultHandler resultHandler;
	final HttpRequester requester;

	RequestRunnable(HttpRequester requester, String url, HttpRequester.SendType sendType, ResultHandler res){
		this.requester = requester;
		this.url = url;
		this.sendType = sendType;
		this.resultHandler = res;
	}
	@Override
	public void run() {


		// Looper.prepare must come before RequestHandler is created, because its no-argument
		// constructor binds to the current thread's looper.
		Looper.prepare();
		requester.connectionSeq=requester.nextSequence();
		requester.looper = Looper.myLooper();
		requester.handler= new RequestHandler();
		requester.handler.sendEmptyMessage(1001);
		Looper.loop();



	}

	class RequestHandler extends android.os.Handler {

		RequestHandler(){
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SsoLog.debug("conn_seq["+requester.connectionSeq+"] what="+msg.what+", mStopRequest="+requester.stopRequested);


			// Once a stop has been requested, any message releases the requester without sending
			// or forwarding anything.
			if(requester.stopRequested){
				requester.release();
				return;
			}

			switch(msg.what){
				case 1001:
					requester.sendRequest(url, sendType);
					break;
				case 2001:
				case 2002:
					if(resultHandler!=null && resultHandler.handler!=null){
						Message msg1 = resultHandler.handler.obtainMessage(msg.what, msg.obj);

						resultHandler.handler.sendMessage(msg1);
					}
					requester.release();
					break;
				case 2003:
					if(resultHandler!=null && resultHandler.handler!=null){
						Message msg1 = resultHandler.handler.obtainMessage(msg.what, msg.obj);
						resultHandler.handler.sendMessage(msg1);
					}
					requester.release();
					break;
			}
		}
	}
}
