package de.elronex.xmlui;

/**
 * Stubs for the disabled styled xmlui - so we can compile again ;-)
 */
public final class R
{
    private R()
    {
    }


    public static final class layout
    {
        private layout()
        {
        }

        public static final int	activity_xml_gui = 0x7f0b001a;
    }


    public static final class id {
        private id() {
        }
        public static final int	formNumber = 0x7f090046;
        public static final int	btnRunForm = 0x7f09001c;
    }
}
