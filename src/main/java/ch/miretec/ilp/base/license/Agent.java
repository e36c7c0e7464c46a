package ch.miretec.ilp.base.license;

public class Agent {

    private double id;

    private String name;



    public Agent() {
        super();
    }

    /**
     * Only the name is exposed. The ID is read but has no getter.
     */
    public Agent(org.e.c_2 jo) {
        this();
        this.id = jo.l("ID");
        this.name = jo.p("Name");
    }

    public String getName() {
        return this.name;
    }


}
