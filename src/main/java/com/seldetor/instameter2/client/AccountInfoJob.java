/*
 * Wraps a Helper and a retry count in an AsyncJob main-thread job whose doInUIThread hands both to
 * InstagramClient.getAccountInfo, so the fetch can be scheduled to run on the UI thread.
 */
package com.seldetor.instameter2.client;

import com.arasthel.asyncjob.AsyncJob;
import com.seldetor.instameter2.Helper;

final class AccountInfoJob implements AsyncJob.OnMainThreadJob {
	    final int retryCount;
	    final Helper helper;
	    
	    AccountInfoJob(Helper helper,int retryCount) {
	        this.retryCount = retryCount;
	        this.helper = helper;
	    }
	    
	    @Override
	    public void doInUIThread() {
	    	// retryCount is passed through unchanged; this job does no counting of its own.
	    	InstagramClient.getAccountInfo(helper, retryCount);
	    }

}
