/*
 * Fills each list row with the label and icon of a ResolveInfo, both read through the
 * PackageManager taken from the context at construction.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;


/**
 * Adapter that displays the label and icon of each resolved activity.
 */
public class ResolveInfoAdapter extends ArrayAdapter<ResolveInfo> {
  private LayoutInflater inflater;
  private PackageManager packageManager;
  private Context context;

  public ResolveInfoAdapter(Context context, int textViewResourceId, List<ResolveInfo> objects) {
    super(context, textViewResourceId, objects);

    this.context = context;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    packageManager = context.getPackageManager();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      // Inflated against parent without attaching, so the row gets the parent's layout params
      // while the list itself attaches the returned view.
      convertView = inflater.inflate(R.layout.resolveInfoRow, parent, false);
    }

    ResolveInfo resolveInfo = getItem(position);
    // Label and icon are loaded on every call, including for recycled rows, so each row always
    // shows its current item.
    String label = resolveInfo.loadLabel(packageManager).toString();
    Drawable icon = resolveInfo.loadIcon(packageManager);

    TextView name = (TextView) convertView.findViewById(R.id.label);
    name.setText(label);
    ImageView image = (ImageView) convertView.findViewById(R.id.icon);
    image.setImageDrawable(icon);

    return convertView;
  }
}
