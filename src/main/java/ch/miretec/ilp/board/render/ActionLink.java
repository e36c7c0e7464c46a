package ch.miretec.ilp.board.render;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A command link shown in a message box: the command URL that the page sends when the link is
 * clicked, and its label. Boxes with equal links are equal (MessageBox.equals compares them).
 */
@Getter
@EqualsAndHashCode
public class ActionLink {

    private final String command;
    private final String label;

    public ActionLink(String command, String label) {
        this.command = command;
        this.label = label;
    }
}
