package ralleren.driver.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ralleren.driver.common.StaticClasses.TripStatus;

/** The trip list sorts trips by status weight first: finished trips sink below the ones still to do. */
public class TripStatusTest {

    @Test
    public void finishedTripsWeighMoreThanTripsInProgress() {
        for (String finished : new String[]{"VACANT", "NOSHOW", "CANCELLED", "dropped", "Rejected"})
            assertEquals(finished, 6, TripStatus.getWeight(finished));
        // Any status outside the finished list, even an unknown one like SOMETHINGELSE, weighs 1,
        // so it sorts above finished trips.
        for (String inProgress : new String[]{"ACCEPTED", "CALLOUT", "IRTPU", "PICKEDUP", "NOSHOWREQ", "ATLOCATION", "SOMETHINGELSE"})
            assertEquals(inProgress, 1, TripStatus.getWeight(inProgress));
    }
}
