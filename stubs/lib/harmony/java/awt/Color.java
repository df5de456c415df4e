package harmony.java.awt;

/**
 * Stand-in for the colour class of the iText fork the code was written against; OpenPDF takes
 * java.awt.Color, so this is one.
 */
public class Color extends java.awt.Color {
    public Color(int red, int green, int blue) {
        super(red, green, blue);
    }
}
