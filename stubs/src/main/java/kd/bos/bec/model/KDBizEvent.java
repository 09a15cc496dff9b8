// Stand-in for the host platform: a business event handed to an event service plug-in.
package kd.bos.bec.model;

public class KDBizEvent {

    private String eventNumber;
    private String variables;

    public KDBizEvent() {
    }

    public KDBizEvent(String eventNumber, String variables) {
        this.eventNumber = eventNumber;
        this.variables = variables;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    /** The event's variables as JSON text. */
    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }
}
