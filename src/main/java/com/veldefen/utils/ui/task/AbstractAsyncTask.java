/*
 * Runs a subclass's doInBackground once on an Executor the caller supplies, and delivers progress
 * and the outcome through one static Handler. execute calls onPrepare on the calling thread, marks
 * the task PENDING and hands an ExclusiveTask to the executor. The worker sets RUNNING, runs the
 * work, sets FINISHED and posts a Callback. That Callback calls onFinished or onFailed, chosen by
 * the task's isRunning() at the end. publishProgress posts Callbacks that call onProgress. Reads
 * and writes of status are synchronized on the instance.
 */
package com.veldefen.utils.ui.task;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.ExclusiveTask;
import unnamed.RunState;

public abstract class AbstractAsyncTask<ProgressType, ResultType> {
  
  private static final Logger LOG = Logger.getLogger(AbstractAsyncTask.class.getName());
  
  /**
   * The handler is shared by every instance. Its no-argument constructor binds it to the Looper of
   * the thread that first initializes this class, so all callbacks run on that thread.
   */
  private static final MessageHandler handler = new MessageHandler();
  
  private ExclusiveTask task;
  
  private TaskStatus status = TaskStatus.CREATED;
  
  protected AbstractAsyncTask() {
  
  }
  
  public final synchronized TaskStatus getStatus() {
    return status;
  }
  
  /**
   * Each instance runs at most once. task is never cleared, so a second call throws even after
   * FINISHED.
   */
  public final synchronized void execute(Executor executor) {
    if (task != null)
      throw new IllegalStateException("The task is already running.");
    
    onPrepare();
    status = TaskStatus.PENDING;
    task = new ExclusiveTask() {
      
      @Override
      public final void execute() {
        setStatus(TaskStatus.RUNNING);
        ResultType item = null;
        Exception error = null;
        // An exception is logged under getTaskName() and passed on with a null result. The finally
        // block posts a callback whether or not the work threw.
        try {
          item = doInBackground(this);
        } catch (Exception e) {
          error = e;
          LOG.log(Level.SEVERE, getTaskName(), e);
        } finally {
          setStatus(TaskStatus.FINISHED);
          // The error does not choose the callback. isRunning() true calls onFinished and false
          // calls onFailed, and both receive the error and the result.
          postResult(error, item, isRunning());
        }
      }
      
    };
    
    executor.execute(task);
  }
  
  /**
   * Throws if execute was never called. It only calls finish on the ExclusiveTask and leaves
   * status unchanged.
   */
  public final synchronized void cancel() {
    if (task == null)
      throw new IllegalStateException("The task has not been started.");
    
    task.finish();
  }
  
  protected abstract String getTaskName();
  
  protected abstract ResultType doInBackground(RunState state) throws Exception;
  
  protected void onPrepare() {
  
  }
  
  protected void onProgress(ProgressType progress) {
  
  }
  
  protected void onFailed(Exception error, ResultType data) {
  
  }
  
  protected void onFinished(Exception error, ResultType data) {
  
  }
  
  /**
   * Progress is posted rather than handled inline, so onProgress runs later on the handler's
   * thread. The message code 0 is ignored by dispatch.
   */
  protected final void publishProgress(ProgressType progress) {
    handler.obtainMessage(0, new Callback<ProgressType>(progress, null) {
      @Override
      protected void dispatch(int what) {
        onProgress(data);
      }
    }).sendToTarget();
  }
  
  private synchronized void setStatus(TaskStatus status) {
    this.status = status;
  }
  
  private void postResult(final Exception error, final ResultType data, boolean finished) {
    Callback<ResultType> callback = finished ? new Callback<ResultType>(data, error) {
      @Override
      protected void dispatch(int what) {
        onFinished(error, data);
      }
    } : new Callback<ResultType>(data, error) {
      @Override
      protected void dispatch(int what) {
        onFailed(error, data);
      }
    };
    
    handler.obtainMessage(0, callback).sendToTarget();
  }
  
  public static enum TaskStatus {
    CREATED,
    PENDING,
    RUNNING,
    FINISHED
    
  }
  
  /**
   * handleMessage casts msg.obj to Callback, so every message sent to this handler must carry one,
   * as publishProgress and postResult do.
   */
  static class MessageHandler extends Handler {
    private MessageHandler() {
      
    }
    
    @Override
    public final void handleMessage(Message msg) {
      ((AbstractAsyncTask.Callback) msg.obj).dispatch(msg.what);
    }
    
  }
  
  public static abstract class Callback<ItemType> {
    final ItemType data;
    
    final Exception error;
    
    private Callback(ItemType data, Exception error) {
      this.data = data;
      this.error = error;
    }
    
    protected abstract void dispatch(int what);
    
  }
  
}
