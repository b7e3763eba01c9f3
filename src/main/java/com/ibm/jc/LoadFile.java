/*
 * Represents a load file (package) on a card as a JCApplet built from the given bytes, with a
 * state of NOT_AVAILABLE, LOADED or DELETED and an optional array of module byte arrays. All three
 * constructors clear the inherited apdu field. select and setHeader are overridden to always
 * throw.
 */
package com.ibm.jc;

/** Load file (package) on a card.
 */

public class LoadFile extends JCApplet
{
    public static final int NOT_AVAILABLE = -1;
    public static final int LOADED        = 1;
    public static final int DELETED       = 0;

    /**
     * Starts as NOT_AVAILABLE unless a constructor supplies a state; setState stores any int
     * without checking it.
     */
    int state = -1;
    byte modules[][];

    public LoadFile(JCard card, byte[] lod_bytes, int off, int len)
    {
        super(card, lod_bytes, off, len);
        apdu = null;
    }

    public LoadFile(JCard card, byte[] lod_bytes, int off, int len, int state)
    {
        super(card, lod_bytes, off, len);
        apdu = null;
        this.state = state;
    }

    public LoadFile(JCard card, byte[] lod_bytes, int off, int len, int state, byte[][] modules)
    {
        super(card, lod_bytes, off, len);
        apdu = null;
        this.state = state;
        this.modules = modules;
    }


    public byte[][] getModules()
    {
	return modules;
    }

    public void setModules(byte[][] mod)
    {
	modules = mod;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    /** Not supported for load files.
     */
    @Override
    public byte[] select()
    {
	// Always throws with code -8, whatever the load file's state.
	throw new JCException(-8, null, "Function not supported.");
    }

    /** Not supported for load files.
     */
    @Override
    protected void setHeader(int cla, int ins, int p1, int p2)
    {
	throw new JCException(-8, null, "Function not supported.");
    }
}
