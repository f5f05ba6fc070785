/*
 * Renders a quote's chart to a PNG in the app cache, builds an ACTION_SEND intent for it through a
 * FileProvider URI, and offers a filtered list of share targets in a chooser dialog. run() does
 * the rendering, file writing and package queries on whatever thread calls it, and posts every
 * dialog change to BaseApplication.mainHandler. The progress dialog is shown first and hidden on
 * each exit path, either directly or from the finally block. The intent built in run() is shared
 * with the chooser's click listener, which sets its component and action for the picked entry
 * before starting it.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.fullquote.FullQuoteActivity;
import com.veldefen.ui.share.FacebookActivity;
import com.veldefen.ui.share.TwitterActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

public class ChartShareTask implements Runnable {
    private QuoteView quote;
    private long timestamp;
    private Activity activity;
    private MessageProgressDialog progressDialog;
    /**
     * Supplies the exported bitmap and, through its toolbar state, the time of the last bar shown
     * in the event label.
     */
    private ChartView chartRenderer;
    /**
     * May be null; the chooser runnable then creates one for the activity and keeps it in this
     * field for later runs.
     */
    private CustomDialog chooserDialog;
    private static final Logger logger = Logger.getLogger(ChartShareTask.class.getName()); 
    
    public ChartShareTask(Activity activity, MessageProgressDialog progressDialog, CustomDialog chooserDialog,
            QuoteView quote, long timestamp, ChartView chartRenderer) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.quote = quote;
        this.timestamp = timestamp;
        this.chartRenderer = chartRenderer;
        this.chooserDialog = chooserDialog;
    }
   
    @Override
    public void run() {
        showProgress();
        // The export size comes from the profile header: its index value is used as the width and
        // its level value as the height.
        final int width = AppContext.getInstance().getProfile().getHeader().getIndex();
        final int height = AppContext.getInstance().getProfile().getHeader().getLevel();
        
        String zoneOffsetHours;
        int zoneOffset;
        // Offset in whole hours at the chart timestamp, since integer division drops minutes, and
        // "00" is always appended. Worked values: +3 gives "300" then "+0300", +10 gives "+1000",
        // -5 gives "-500" then "-0500", and -11 stays "-1100".
        zoneOffset = TimeZone.getDefault().getOffset(timestamp)/1000/60/60;
        zoneOffsetHours = String.valueOf(zoneOffset);
        zoneOffsetHours += "00";
        if(zoneOffset>=0){
            if(zoneOffset<10){
                zoneOffsetHours="+0"+zoneOffsetHours;
            }else{
                zoneOffsetHours="+"+zoneOffsetHours;
            }
        }else{
            if(zoneOffset>-10){
                // The minus sign is cut off before the leading zero goes in, so "-500" becomes
                // "-0500".
                zoneOffsetHours="-0"+zoneOffsetHours.subSequence(1, zoneOffsetHours.length());
            }
        }
        // An interrupt before the costly render only hides the progress dialog; no file or intent
        // is produced.
        if (Thread.currentThread().isInterrupted()) {
            hideProgress();
            return;
        }
        final Bitmap chart = chartRenderer.exportBitmap(width, height, quote.getNameSource());
        
        // A null bitmap ends the task quietly with the progress dialog hidden.
        if (chart == null) {
            hideProgress();
            return;
        }
        // Finds where the quote's interval value sits in chartIntervalValues, and that index picks
        // the matching display name from chartIntervalNames. For example, if the values were 1, 5,
        // 15 and the quote's index were 15, position would be 2.
        int indexPos = quote.getIndex();
        String[] intervals = BaseApplication.resources.getStringArray(R.array.chartIntervalValues);
        int position = intervals.length;
        for (int i=0;i< intervals.length;i++){
            if (indexPos==Integer.parseInt(intervals[i])){
                  position = i;
                  break;
            }
      }
        // The profile header's title serves as the DateFormat pattern for the last bar's time.
        String format = AppContext.getInstance().getProfile().getHeader().getTitle();
        // eventName becomes the picture description extra and the analytics key for ordinary
        // targets; it reads like "SYMBOL, <interval name> <chart label> (<formatted time> +0300)".
        final String eventName = quote.getQuote().getSymbol()  +", " + 
                BaseApplication.resources.getStringArray(R.array.chartIntervalNames)[position]  + " "+
                BaseApplication.resources.getString(R.string.chartLabel)+
                " ("+(String) DateFormat.format(format, chartRenderer.toolBar.chartState.lastState.lastBarTime.toMillis(true))+
                " "+zoneOffsetHours+")";
        StringBuilder subject = new StringBuilder();
        subject.append(quote.getQuote().getSymbol() + ", ");
        // Resource names follow alert_timescale_<interval value>; getIdentifier returns 0 when no
        // such string exists, and the subject then leaves out the interval name.
        String alertName = "alert_"+"timescale_" + indexPos;
        int result = BaseApplication.resources.getIdentifier(alertName,"string", 
        		BaseApplication.appContext.getPackageName());
        if(result!=0){
            subject.append(BaseApplication.resources.getString(result)   + " ");
        }
        subject.append(" " + BaseApplication.resources.getString(R.string.chartLabel)+" ");
        try {
            // The image always lands at cache/share/images/chart.png, so each share overwrites the
            // previous file; mkdir does nothing when a directory already exists.
            File dir = new File(activity.getCacheDir().getCanonicalPath() + "/share");
            dir.mkdir();
            File mFile = new File(dir.getCanonicalPath() + "/images");
            mFile.mkdir();
            // PNG is lossless, so the quality 100 has no effect; the inner finally closes the
            // stream even if compress or flush throws.
            FileOutputStream fout = new FileOutputStream(mFile.getCanonicalPath() + "/chart.png");
            try {
                chart.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.flush();
            } finally {
                fout.close();
            }
            File shareFile = new File(mFile.getCanonicalPath(), "chart.png");
            
            // The authority must match the app's declared FileProvider and the cache path must be
            // one it exposes, or getUriForFile throws IllegalArgumentException.
            final Uri imageFilePath = FileProvider.getUriForFile(activity, activity.getString(R.string.fileProviderAuthority), shareFile);
            
            if (imageFilePath == null) {
                hideProgress();
                return;
            }

            final Intent i = new Intent();
            
            // Read access is granted before the action and type are set; grantShareAccess handles
            // each API level differently.
            grantShareAccess(imageFilePath, i);

            i.setAction(Intent.ACTION_SEND);

            // The MIME type comes from the content resolver, so it matches what the FileProvider
            // reports for the .png file.
            i.setType(activity.getContentResolver().getType(imageFilePath));
            i.putExtra("com.veldefen.share.PICTURE_DESCRIPTION", eventName);
            i.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
            i.putExtra(Intent.EXTRA_STREAM, imageFilePath);
            
            // Lists installed activities that accept this send intent; the list is then amended
            // with in-app Facebook and Twitter entries when those apps are missing.
            List<ResolveInfo> info = activity.getPackageManager().queryIntentActivities(i, 0);
            
            boolean contains = false;
            boolean hasTwitter = false;
            for(ResolveInfo res : info){
                if(res.activityInfo.packageName.contains("com.facebook.katana")){
                    contains = true;
                }
                if(res.activityInfo.packageName.contains("com.twitter.android")){
                    hasTwitter = true;
                }
            }
            
            // Placeholder entries carry the app's own package as resolvePackageName, a fixed label
            // and icon, and only a package name in activityInfo, so the click handler can
            // recognize them by package. Both go in at index 0, so when both are added Facebook
            // ends up above Twitter.
            if (!hasTwitter) {
                ResolveInfo twitterInternal = new ResolveInfo();
                twitterInternal.resolvePackageName = activity.getPackageName();
                twitterInternal.iconResourceId = R.drawable.twitterIcon;
                twitterInternal.nonLocalizedLabel = "Twitter";
                twitterInternal.activityInfo = new ActivityInfo();
                twitterInternal.activityInfo.packageName = "com.twitter.android";
                info.add(0, twitterInternal);
            }
            
            if (!contains) {
                ResolveInfo facebookInternal = new ResolveInfo();
                facebookInternal.resolvePackageName = activity.getPackageName();
                facebookInternal.iconResourceId = R.drawable.facebookIcon;
                facebookInternal.nonLocalizedLabel = "Facebook";
                facebookInternal.activityInfo = new ActivityInfo();
                facebookInternal.activityInfo.packageName = "com.facebook.katana";
                info.add(0, facebookInternal);
            }
            
            // Returning here still runs the finally block, which hides progress and recycles the
            // bitmap.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            final List<ResolveInfo> targets = filterShareTargets(info);
            // Dialog work is posted to the main handler; only the saved file's URI is used from
            // here on, not the bitmap, which the finally block recycles.
            BaseApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (chooserDialog == null)
                        chooserDialog = new CustomDialog(activity);
                    chooserDialog.setTitle(BaseApplication.resources.getString(R.string.shareChooserTitle));
                    final ResolveInfoAdapter adapter = new ResolveInfoAdapter(activity,
                           R.layout.shareTargetItem, targets);
                    
                    final CustomDialog dialog = chooserDialog;
                    
                    chooserDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                            // Facebook and Twitter entries, real or placeholder, go to the in-app
                            // share activities with the custom PICTURE action; any other target
                            // gets the plain ACTION_SEND intent aimed at its exact component.
                            // Every path uses request code 123.
                            if (targets.get(which).activityInfo.packageName.contains("com.facebook.katana")) {
                                i.setComponent(new ComponentName(activity, FacebookActivity.class));
                                i.setAction("com.veldefen.share.PICTURE");
                                activity.startActivityForResult(i, 123);
                            }
                            else if (targets.get(which).activityInfo.packageName.contains("com.twitter.android")) {
                                i.setComponent(new ComponentName(activity, TwitterActivity.class));
                                i.setAction("com.veldefen.share.PICTURE");
                                activity.startActivityForResult(i, 123);
                            }
                            else {
                                BaseApplication.statistics.trackActivity("email_" + eventName);
                                
                                String name = targets.get(which).activityInfo.name;
                                String packageName = targets.get(which).activityInfo.packageName;
                                i.setComponent(new ComponentName(packageName, name));
                                activity.startActivityForResult(i, 123);
                            }
                            // This dismisses the dialog passed to the listener, which shadows the
                            // outer local of the same name.
                            dialog.dismiss();
                        }
                    });
                    hideProgress();
                    // The chooser appears only while FullQuoteActivity is on top and the dialog is
                    // not already open, so a share finished after the user left that screen shows
                    // nothing.
                    if (AppNavigator.getTopActivity() instanceof FullQuoteActivity && !dialog.isShowing()) {
                        dialog.show();
                    }
                }
            });
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        finally {
            // Runs on every exit from the try, including early returns and caught exceptions;
            // hideProgress posts to the same handler, so it executes after the chooser runnable.
            hideProgress();
            chart.recycle();
        }
    }

    /**
     * On Lollipop and later only the read flag is added; on Jelly Bean through KitKat the URI is
     * also attached as ClipData so the flag covers it; on older versions each activity matching
     * the intent at this moment gets an explicit grant for the URI.
     */
    private void grantShareAccess(Uri imageFilePath, Intent i) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            i.setClipData(ClipData.newUri(activity.getContentResolver(), "Chart", imageFilePath));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else {
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;                        
                activity.grantUriPermission(packageName, imageFilePath, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }
    
    /**
     * Keeps only targets the user enabled in the settings' symbol list: Facebook and Twitter by
     * package name, and targets whose label contains "mail" when "mail" is enabled. Input order is
     * kept.
     */
    private List<ResolveInfo> filterShareTargets(List<ResolveInfo> targets) {
        List<ResolveInfo> result = new ArrayList<ResolveInfo>();
        List<String> enabledTargetPackages = AppContext.getInstance().getSettings().getSymbols();
        for (ResolveInfo target : targets) {
            if (target.activityInfo.packageName.contains("com.facebook.katana") && enabledTargetPackages.contains("com.facebook.katana")) {
                result.add(target);
            }
            if (target.activityInfo.packageName.contains("com.twitter.android") && enabledTargetPackages.contains("com.twitter.android")) {
                result.add(target);
            }
            String application = target.loadLabel(activity.getPackageManager()).toString();
            if (application.contains("mail") && enabledTargetPackages.contains("mail")) {
                result.add(target);
            }
        }
        
        // drop targets whose label or icon cannot be loaded
        PackageManager pm = activity.getPackageManager();
        // Walks from the end so that removing an entry does not shift indices still to be visited;
        // any exception while loading a label or icon drops that target.
        for (int i = result.size() - 1; i >= 0; i--) {
            ResolveInfo item = result.get(i);
            try {
                item.loadLabel(pm).toString();
                item.loadIcon(pm);
            }
            catch (Exception e) {
                result.remove(i);
            }
        }    
        
        return result;
    }
    
    /**
     * Posted so the dialog is shown from the main thread; the isShowing check avoids a second show
     * call.
     */
    private void showProgress() {
        BaseApplication.mainHandler.post(new Runnable() {          
            @Override
            public void run() {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });       
    }
    
    private void hideProgress() {
        BaseApplication.mainHandler.post(new Runnable() {          
            @Override
            public void run() {
                // Dismisses only while the dialog is attached, so one whose window has gone is
                // left alone.
                if (progressDialog.isShowing() && progressDialog.isAttached()) {
                    progressDialog.dismiss();
                }
            }
        });       
    }
}
