package rs.synedor.rampe;

/**
 * One barrier of the user's site: its id, name, type (above 27 an exit) and last polled status.
 */
public class RampaPodaci {
    private int id;
    private String name;
    private int status;
    private int type;

    public RampaPodaci(int id, String name, int status, int type) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }
}
