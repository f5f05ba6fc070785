/*
 * Plain holder for a titled date range with its link and source.
 */
package unnamed;

import java.util.Date;

public class DateRangeInfo
{
	public String title;
	public String link;
	public Date startDate;
	public Date endDate;
	public String source;
}
