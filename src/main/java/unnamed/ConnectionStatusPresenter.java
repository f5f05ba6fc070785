/*
 * Forwards messages and visibility changes to a ConnectionStatusView, which the constructor
 * requires to be non-null and on which it installs a close listener. showMessage posts the message
 * update to BaseApplication.mainHandler and then queues hide() on the view's own queue.
 * hideAfterDelay queues show() to run two seconds later.
 */
package unnamed;

import android.view.View;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.connection.ConnectionStatusView;

public class ConnectionStatusPresenter
{
    //
    // Instance fields
    //
    private final ConnectionStatusView statusView;

    public ConnectionStatusPresenter(ConnectionStatusView connectionStatusView)
    {
        if (connectionStatusView == null)
        {
            throw new NullPointerException("Connection status view cannot be null");
        }

        // save connection view
        statusView = connectionStatusView;

        // connection view close listener
        statusView.setCloseListener(new ConnectionStatusView.CloseListener()
        {
            // Returns true for every close request and takes no other action.
            @Override
            public boolean onClose(View v)
            {
                return true;
            }
        });
    }

    public void show()
    {
        statusView.hide();
    }

    public void hide()
    {
        statusView.show();
    }

    public void setMessage(CharSequence connectionMessage)
    {
        statusView.setMessage(connectionMessage);
    }

    public void showMessage(String connectionMessage)
    {
        postMessage(connectionMessage, true);

        statusView.post(new Runnable()
        {
            @Override
            public void run()
            {
                hide();
            }
        });
    }

    /**
     * Posts to BaseApplication.mainHandler, so the message is set and the visibility then changed
     * on that handler's thread, in that order. An isHidden of true calls hide(); false calls
     * show().
     */
    private void postMessage(final CharSequence connectionMessage, final boolean isHidden)
    {
        BaseApplication.mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                setMessage(connectionMessage);
                if (isHidden)
                {
                    hide();
                }
                else
                {
                    show();
                }
            }
        });
    }

    public void hideAfterDelay()
    {
        // The 2000 ms delay is counted from this call, and the queued runnable calls this
        // presenter's show().
        statusView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                show();
            }
        }, 2000L);
    }
}
