/*
 * Named group of Estimate objects kept in insertion order, created empty in the constructor and
 * exposed live by getEstimates.
 */
package unnamed;

import java.util.ArrayList;

public class EstimatesSection {
    private String name;
    private ArrayList<Estimate> estimates;

    public EstimatesSection(String name) {
        this.name = name;
        estimates = new ArrayList<Estimate>();
    }

    public String getName() {
        return name;
    }

    public void addEstimate(Estimate estimate) {
        estimates.add(estimate);
    }

    public ArrayList<Estimate> getEstimates() {
        return estimates;
    }

    @Override
    public String toString() {
        // Shows only the name, not the estimates.
        return "EstimatesSectionDTO{" +
                "name='" + name + '\'' +
                '}';
    }
}
