/*
 * Mutable settings holder with public fields and no logic; alerts start disabled and other fields
 * keep Java defaults.
 */
package unnamed;

import com.veldefen.core.alerts.component.Sign;

public class AlertSettings
{
	public boolean enabled = false;
	public String description;	
	public int frequency;
	public double threshold;
	public int repeatCount;
	public int type;
	public Sign sign;
	public double tolerance;
	public String symbolName;
}
