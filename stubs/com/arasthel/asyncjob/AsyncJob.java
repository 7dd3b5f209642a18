// Stand-in for the AsyncJob library (com.arasthel.asyncjob), which is not served: runs an action on a worker
// thread and hands its result to the main looper.
package com.arasthel.asyncjob;

import android.os.Handler;
import android.os.Looper;

public class AsyncJob<JobResult> {

    private AsyncAction<JobResult> action;
    private AsyncResultAction<JobResult> resultAction;

    /**
     * Each job runs on a new thread here. The library's builder can also take an ExecutorService
     * to run the job on, and this stub has no such option.
     */
    public void start() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JobResult result = action.doAsync();
                if (resultAction != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            resultAction.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    public interface AsyncAction<ActionResult> {
        ActionResult doAsync();
    }

    public interface AsyncResultAction<ActionResult> {
        void onResult(ActionResult result);
    }

    public static class AsyncJobBuilder<JobResult> {
        private AsyncAction<JobResult> action;
        private AsyncResultAction<JobResult> resultAction;

        public AsyncJobBuilder<JobResult> doInBackground(AsyncAction<JobResult> action) {
            this.action = action;
            return this;
        }

        public AsyncJobBuilder<JobResult> doWhenFinished(AsyncResultAction<JobResult> resultAction) {
            this.resultAction = resultAction;
            return this;
        }

        public AsyncJob<JobResult> create() {
            AsyncJob<JobResult> job = new AsyncJob<>();
            job.action = action;
            job.resultAction = resultAction;
            return job;
        }
    }
}
