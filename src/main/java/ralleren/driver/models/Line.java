package ralleren.driver.models;

/** A named SIP line; the line and the call session on it are one object. */
public class Line extends Session {
    /**
     * The name is fixed at construction; only the call state inherited from Session changes
     * afterwards.
     */
    private final String lineName;

    public Line(String lineName) {
        this.lineName = lineName;
    }

    public String getLineName() {
        return lineName;
    }
}
