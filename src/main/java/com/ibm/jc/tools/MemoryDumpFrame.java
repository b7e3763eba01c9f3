package com.ibm.jc.tools;

import com.ibm.jc.JCInfo;
import com.ibm.jc.MaskInfo;
import com.ibm.jc.NativeApplet;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

/**
 * Window displaying a graphical overview of a list of memory blocks.
 */
public class MemoryDumpFrame extends java.awt.Frame
{
    private static final long serialVersion = 1L;
    
    /** Lowest address shown on the bar. */
    private int heapBegin;

    /** Start of the heap. */
    private int heapStart;

    /**
     * Highest address shown on the bar (the heap top rounded up to a
     * 4K boundary, or the value of <code>PHEAP_END_PREF</code>).
     */
    private int heapEnd;

    /** End of the last heap block. */
    private int heapTop;

    /** Description of memory layout (gaps, objects, ...). */
    private MemoryBlock[] blocks;

    // Statistics, calculated in constructor
    private int usedBytes, freeBytes;
    private int usedCount, gapCount;
    private int minUsed, maxUsed, minFree, maxFree;

    // Variables used during paint())
    private int originX, originY, barWidth, barHeight;

    /**
     * Reads the heap blocks of the applet's card, starting at the given
     * address or, if it is 0, at the default heap start.
     */
    public MemoryDumpFrame(NativeApplet applet, int addr)
    {
        super("JCOP Memory Dump (created " + (new Date()).toString() + ")");
        
        // Masks with a negative ID use a fixed layout: blocks are parsed as owned blocks, and the
        // bar starts at 0x8000. Otherwise the layout comes from shell variables, which must be set
        // or getIntVariable throws.
        if (applet.getCard().getMaskID() < 0) {
            heapStart = addr != 0 ? addr :
                MaskInfo.heapStartAddr;
            blocks = OwnedBlock.parseOwnedBlocks(applet, heapStart);
            // The end of the last block is taken as the heap top; with no block it is the start.
            heapTop = blocks.length == 0 ? heapStart : blocks[blocks.length - 1].end;
            heapBegin = 0x8000;
            // Rounds up to the next 4K boundary, e.g. 0x9A10 + 0xFFF = 0xAA0F, masked to 0xA000.
            // An exact boundary such as 0xA000 stays unchanged.
            heapEnd = (heapTop+0xfff) & ~0xfff;
        }
        else {
            heapStart = addr != 0 ? addr :
                getIntVariable("PHEAP_START_PREF");
            blocks = HeapBlock.parseHeapBlocks(applet, heapStart);
            heapTop = blocks.length == 0 ? heapStart : blocks[blocks.length - 1].end;
            heapBegin = getIntVariable("PHEAP_BEG_PREF");
            heapEnd = getIntVariable("PHEAP_END_PREF");
        }
        // Statistics are computed once here. Painting later never re-reads the card.
        computeStats();
    }

    /**
     * Constructs an empty frame which is shown and disposed at once.
     */
    public MemoryDumpFrame()
    {
        super("");
        setVisible(true);
        dispose();
    }

    /**
     * Returns the integer value of the given shell variable.
     */
    public static int getIntVariable(String name)
    {
        String value = JCShell.getVariable(name);
        if (value == null)
            throw new RuntimeException("Variable '" + name + "' not set. Please load sysdefs.jcsh!");
        try {
            // Accepts decimal, hex with a 0x, 0X or # prefix, and octal with a leading 0, e.g.
            // "0x8000" gives 32768 and "010" gives 8.
            return Integer.decode(value);
        }
        catch (NumberFormatException e) {
            throw new RuntimeException("Cannot parse value of variable '" + name + "' (" + value + ")!");
        }
    }

    /**
     * Computes usage statistics of the blocks and stores them internally.
     * You can access them using the class methods below.
     */
    private void computeStats() {
        int size = 0;
        
        gapCount = usedCount = freeBytes = usedBytes = 0;
        // Starting at MAX_VALUE and 0 lets the first block of each kind set the bounds. With no
        // block of a kind, they stay at these values, which is why paint() checks the counts.
        minFree = minUsed = Integer.MAX_VALUE;
        maxFree = maxUsed = 0;

        for (int a = 0; a < blocks.length; a++) {
            // The size is taken from end - start, not from the block's size field.
            size = blocks[a].end - blocks[a].start;
            if (blocks[a].isAllocated()) {
                usedBytes += size;
                usedCount++;
                if (size > maxUsed) maxUsed = size;
                if (size < minUsed) minUsed = size;
            }
            else {
                freeBytes += size;
                gapCount++;            
                if (size > maxFree) maxFree = size;
                if (size < minFree) minFree = size;
            }
        }
    }

    /**
     * Returns the number of bytes used.
     */
    public int getUsedBytes() {
        return usedBytes;
    }

    /**
     * Returns the number of bytes free.
     */
    public int getFreeBytes() {
        return freeBytes;
    }
    
    // inherited by java.lang.Object
    public String toString()
    {
        StringBuffer sb = new StringBuffer(4096);
        
        // The first block's describe() serves as the header.
        if (blocks.length > 0)
            sb.append(blocks[0].describe());
        for (int a = 0; a < blocks.length; a++) {
            sb.append(blocks[a].toString());
            sb.append("\n");            
        }
        return sb.toString();
    }

    /**
     * Shows the window. 
     */
    public void showWindow()
    {
        addWindowListener(new WindowAdapter() 
        {
            public void windowClosing(WindowEvent e)
            {
                e.getWindow().dispose();
            }
        });
        // Full screen width. The 300 px height fits the fixed y positions used in paint(), which
        // reach 240.
        setSize(getToolkit().getScreenSize().width, 300);
        setVisible(true);
    }
    
    // Inherited from Window
    public void paint(Graphics g)
    {
        originX = 30;
        originY = 60;
        barWidth = getSize().width - 2 * originX;
        barHeight = 25;
        Color color = null;

        // Show memory blocks
        drawBox(g, Color.lightGray, originX, originY, barWidth, barHeight);
        if (blocks != null) {
            for (int a = 0; a < blocks.length; a++) {
                // Free blocks are green. Consecutive allocated blocks alternate between red and
                // orange so neighbours stay distinguishable, and the first allocated block after a
                // free one is always red.
                g.setColor(color = blocks[a].isFree() ? Color.green :
                    (color == Color.red ? Color.orange : Color.red));
                int realXStart;
                // The +1 includes the end pixel, so adjacent blocks leave no gap.
                g.fillRect(realXStart = toPixelX(blocks[a].start), 
                    originY + 1, toPixelX(blocks[a].end) - realXStart + 1, 
                    barHeight - 1);
            }
        }

        // Mark interesting addresses
        int addrLen = (heapBegin & 0xFF0000) != 0 ? 6 : 4;
        // Labels use 6 hex digits when heapBegin has bits above 16, otherwise 4. The width is
        // decided by heapBegin only.
        drawMarker(g, heapBegin, JCInfo.toHex(heapBegin, addrLen), true);
        drawMarker(g, heapStart, JCInfo.toHex(heapStart, addrLen), false);
        drawMarker(g, heapTop, JCInfo.toHex(heapTop, addrLen), false);
        // heapEnd is exclusive, so the label shows the last address, heapEnd - 1.
        drawMarker(g, heapEnd, JCInfo.toHex(heapEnd - 1, addrLen), true);

        // What are the colors?
        drawLegendItem(g, Color.lightGray, null, originX, 130, "SYSTEM");
        drawLegendItem(g, Color.red, Color.orange, originX, 160, "USED HEAP");
        drawLegendItem(g, Color.green, null, originX, 190, "FREE HEAP");

        // Statistics
        drawStatLine(g, 250, 150, 320, "heap start:", 
            "0x" + JCInfo.toHex(heapStart, addrLen));
        drawStatLine(g, 250, 170, 320, "heap end:", 
            "0x" + JCInfo.toHex(heapTop, addrLen));
        drawStatLine(g, 250, 190, 320, "heap size:", 
            Integer.toString(heapTop - heapStart));
        g.drawString(usedBytes + " bytes used in " + usedCount 
            + " allocated objects", 500, 150);
        g.drawString(freeBytes + " bytes free in " + gapCount + " gaps", 500, 170);
        int totalSize = heapTop - heapStart;
        g.setColor(Color.blue);
        // The zero check avoids division by zero on an empty heap. The percentage is truncated,
        // e.g. 300 used of 1200 gives 25.
        g.drawString("----- " + (totalSize == 0 ? 0 : usedBytes * 100 / totalSize)
            + "% of heap used -----", 500, 190);
        g.setColor(Color.black);
        
        // The count checks avoid division by zero and hide the MAX_VALUE/0 placeholders when a
        // kind has no blocks.
        if (usedCount > 0)
            drawStatLine(g, 250, 220, 350, "used block sizes:",  
                "min=" + minUsed + " / avg=" + (usedBytes / usedCount) + " / max=" + maxUsed);
        if (gapCount > 0)
            drawStatLine(g, 250, 240, 350, "free block sizes:",
                "min=" + minFree + " / avg=" + (freeBytes / gapCount) + " / max=" + maxFree);
    }

    /**
     * Converts a virtual address to the X coordinate of the pixel which
     * corresponds to the address on the bar.
     */
    private int toPixelX(int virtX) {
        int arrayLength = heapEnd - heapBegin;
        // Integer scaling of the offset from heapBegin. It returns originX when the divisor is 0.
        return originX + (arrayLength == 0 ? 0 : barWidth * (virtX - heapBegin) 
            / arrayLength); 
    }

    /**
     * Draws a marker for an interesting address onto the bar.
     */
    private void drawMarker(Graphics g, int addr, String text, boolean above)
    {
        int y1, y2, y3;

        // When true, the line runs from the bar top to a quarter bar height below the bar, with
        // the label under it. Otherwise it runs from the bar bottom to a quarter above the bar,
        // with the label just above.
        if (above) {
            y1 = originY;
            y2 = originY + barHeight * 5/4;
            y3 = y2 + g.getFontMetrics().getHeight();
        } else {
            y1 = originY + barHeight;
            y2 = originY - barHeight/4;
            y3 = y2 - (g.getFontMetrics().getHeight() / 4);
        }
        g.setColor(Color.black);
        g.drawLine(toPixelX(addr), y1, toPixelX(addr), y2);
        // Centres the label by shifting it half its length in '0' widths. The length is halved
        // first in integer math, e.g. 7 characters shift by 3 widths.
        g.drawString(text, toPixelX(addr) - text.length()/2 
            * g.getFontMetrics().charWidth('0'), y3);
    }

    /**
     * Draws a legend item consisting of a colored box and some text.
     */
    private static void drawLegendItem(Graphics g, Color color, Color color2, 
        int x, int y, String txt)
    {
        drawBox(g, color, x, y, 20, 20);
        if (color2 != null) {
            g.setColor(color2);
            // The second colour fills the right half of the 20 px box, inside the outline.
            g.fillRect(x + 1 + 10, y + 1, 9, 19);
        }
        g.setColor(Color.black);
        g.drawString(txt, x + 30, y + g.getFontMetrics().getHeight());
    }

    /**
     * Draws a filled rectangle with a black contour.
     */
    private static void drawBox(Graphics g, Color color, int x, int y, int width, 
        int height)
    {
        g.setColor(color);
        // The fill is inset by 1 so the black outline drawn next stays visible on all sides.
        g.fillRect(x+1, y+1, width-1, height-1);
        g.setColor(Color.black);
        g.drawRect(x, y, width, height);
    }

    /**
     * Draws a line with two columns describing a numeric item.
     */
    private static void drawStatLine(Graphics g, int xhead, int y, int xdata, 
        String header, String data)
    {
        g.setColor(Color.gray);
        g.drawString(header, xhead, y);
        g.setColor(Color.black);
        g.drawString(data, xdata, y);
    }
}
