/*
 * Looks up a news story's text by the request's text URL through the app instance and passes it,
 * with the request's code, to the activity if that activity is a story page or a news list.
 */
package unnamed;

import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.news.NewsListActivity;
import com.veldefen.ui.news.NewsStoryActivity;

public class NewsTextUpdater implements Runnable {

    NewsRequest request;
    BaseActivity activity;
    
    public NewsTextUpdater(BaseActivity activity, NewsRequest request) {
        this.request = request;
        this.activity = activity;
    }
    
    @Override
    public void run() {
        
        String url = request.getText();
        // Does nothing without an activity or URL; lookupString runs on whichever thread runs
        // this.
        if (activity != null && url != null)
        {
            final String storyText = activity.getAppInstance().lookupString(url);
            
            if (activity instanceof NewsStoryActivity) {
                ((NewsStoryActivity) activity).openStoryPage(storyText, request.getCode());
            } 
            if (activity instanceof NewsListActivity)
            {
                ((NewsListActivity)activity).showStoryItem(storyText,request.getCode() );
            }
        }
    }
}
