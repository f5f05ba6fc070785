/*
 * Holds a study request's name, list of periods and callback listener.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class StudyRequest
{
    private String name ;
    private int period ;
    private List <Integer> periods ;
	private String symbol ;
	private CompanyProfileRequests.ProfileCallback listener;
    public StudyRequest(String symbol)
    {
    	// The constructor argument becomes name, while the symbol field starts as "" and period as
    	// -1.
    	this.name = symbol;
        this.period = -1 ;
        this.periods = new ArrayList<Integer>() ;
        this.symbol = "" ;
        this.listener = null ;
    }


	public List<Integer> getPeriods() {
		return periods;
	}


	public CompanyProfileRequests.ProfileCallback getListener() {
		return listener;
	}

	public void setListener(CompanyProfileRequests.ProfileCallback target) {
		this.listener = target;
	}

    @Override
	public boolean equals(Object obj) 
    {
		// Only name is compared, so requests that differ in periods or listener are still equal.
		if ( !(obj instanceof StudyRequest) )
			return false ;
		StudyRequest request = (StudyRequest) obj ;
		return name == null ? request.name == null : name.equals(request.name) ;
	}



}
