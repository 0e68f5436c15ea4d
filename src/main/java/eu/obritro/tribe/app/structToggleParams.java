/*
 * Serialisable holder for one toggle entry: printJsonObject fills it and storeToggleParams writes
 * it back. The address defaults to {0xff, 0xff}, and the other fields start at Java defaults.
 */
package eu.obritro.tribe.app;

import java.io.Serializable;

class structToggleParams implements Serializable {

    static final long serialVersionUID = 21654351354L;

    public int[] lmp_address = new int[] {0xff,0xff};
    public boolean onOffStatus;

    public int deviceType;

    public String s_id;
    public int dev_id;
    public String name;

    public int value;
    public int saturation;
    public int hue;
    public int led_mode;
    public int white_level;
    public int warm_white;
    public int cold_white;
}
