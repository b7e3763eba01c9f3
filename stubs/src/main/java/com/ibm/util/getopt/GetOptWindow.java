// Stand-in for the outside getopt library's options window: a plain AWT dialog built from the spec,
// a check box per option (with a field for its argument) and a field per positional argument.
// Nothing of AWT is touched before edit(..), so it can be created without a display.
package com.ibm.util.getopt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

public class GetOptWindow extends GetOptDialog {

    public String[] edit(String title, ArgEater spec, String[] args) {
        try {
            spec.parseAll(args);
        } catch (GetOptException e) {
            spec.reset();
        }
        Panel grid = new Panel(new GridLayout(0, 2, 6, 2));
        Vector rows = new Vector();
        addRows(spec, grid, rows);
        Frame frame = new Frame();
        Dialog d = new Dialog(frame, title == null ? "" : title, true);
        boolean[] ok = {false};
        Button okButton = new Button("OK");
        Button cancel = new Button("Cancel");
        okButton.addActionListener(e -> { ok[0] = true; d.dispose(); });
        cancel.addActionListener(e -> d.dispose());
        d.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { d.dispose(); }
        });
        Panel buttons = new Panel();
        buttons.add(okButton);
        buttons.add(cancel);
        d.add(grid, BorderLayout.CENTER);
        d.add(buttons, BorderLayout.SOUTH);
        d.pack();
        d.setVisible(true);
        frame.dispose();
        return ok[0] ? words(rows) : null;
    }

    private static void addRows(ArgEater e, Panel grid, Vector rows) {
        if (e instanceof OptionSet || e instanceof ArgBlock) {
            for (ArgEater p : e instanceof OptionSet ? ((OptionSet) e).options : ((ArgBlock) e).eaters)
                addRows(p, grid, rows);
        } else if (e instanceof Option) {
            Option o = (Option) e;
            if (o instanceof HelpOption || o instanceof GUITrigger)
                return;
            Checkbox box = new Checkbox(o.usage(), o.isSet());
            TextField field = o.getArgSpec() == null ? null : new TextField(text(o.getArgSpec()), 30);
            grid.add(box);
            grid.add(field != null ? field : new Label(o.doc == null ? "" : o.doc.split("\n")[0]));
            rows.addElement(new Object[] {o, box, field});
        } else {
            TextField field = new TextField(text(e), 30);
            grid.add(new Label(e.usage()));
            grid.add(field);
            rows.addElement(new Object[] {e, null, field});
        }
    }

    /** The current value of an argument spec as it is typed. */
    private static String text(ArgEater e) {
        if (e instanceof ArgList) {
            ArgList l = (ArgList) e;
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < l.numberOfArgs(); i++) {
                l.getNthArg(i, l.elem);
                s.append(i > 0 ? " " : "").append(l.elem.getString());
            }
            return s.toString();
        }
        String s = e instanceof StringData ? ((StringData) e).getString() : null;
        return s == null ? "" : s;
    }

    /** The command words of the rows in the spec's order: checked options with their values, and the positional values. */
    private static String[] words(Vector rows) {
        Vector w = new Vector();
        for (Object r : rows) {
            Object[] row = (Object[]) r;
            Checkbox box = (Checkbox) row[1];
            TextField field = (TextField) row[2];
            String value = field == null ? "" : field.getText().trim();
            ArgEater e = (ArgEater) row[0];
            if (box != null) {
                if (!box.getState())
                    continue;
                Option o = (Option) e;
                if (o.word().endsWith("=")) {
                    w.addElement(o.word() + value);
                    continue;
                }
                w.addElement(o.word());
                e = o.getArgSpec();
            }
            if (e instanceof ArgList) {
                for (String s : value.split("\\s+"))
                    if (!s.isEmpty())
                        w.addElement(s);
            } else if (!value.isEmpty()) {
                w.addElement(value);
            }
        }
        return (String[]) w.toArray(new String[0]);
    }
}
