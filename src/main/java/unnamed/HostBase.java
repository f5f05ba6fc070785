/*
 * Base for fragment hosts: subclasses must say whether they are available and look up views, and
 * instantiate builds a fragment from a class name and arguments through Fragment.instantiate.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class HostBase {
	public abstract boolean isAvailable();

	public abstract View findViewById( int id );

	public Fragment instantiate( Context context, String str, Bundle args )
	{
		return Fragment.instantiate( context, str, args );
	}
}
