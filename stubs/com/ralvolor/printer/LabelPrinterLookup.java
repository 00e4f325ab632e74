// Stand-in for the label printer, a device these machines lack: where the machine has no default
// printer of its own, it offers one, LabelPrinter, whose name the label screens hand to the print
// program (PrinterName=); the print program's stand-in (stubs/print/BarcodePrint.sh) files the
// labels under it. Registered in META-INF/services/javax.print.PrintServiceLookup.
package com.ralvolor.printer;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintServiceAttributeListener;

/**
 * The lookup of the label printer. The platform's own printers are looked up first, so a machine
 * with a default printer keeps it. The label printer takes its labels from the print program
 * only: it offers no document flavor to Java printing (a PrinterJob never picks it).
 */
public class LabelPrinterLookup extends PrintServiceLookup {
    static final PrintService PRINTER = new LabelPrinter("LabelPrinter");

    public PrintService getDefaultPrintService() {
        return PRINTER;
    }

    public PrintService[] getPrintServices() {
        return new PrintService[]{PRINTER};
    }

    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return flavor == null ? getPrintServices() : new PrintService[0];
    }

    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    static class LabelPrinter implements PrintService {
        private final String name;

        LabelPrinter(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public DocPrintJob createPrintJob() {
            throw new UnsupportedOperationException(name + " prints labels from the print program only");
        }

        public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        }

        public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        }

        public PrintServiceAttributeSet getAttributes() {
            return new HashPrintServiceAttributeSet(new PrinterName(name, null));
        }

        public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
            return category == PrinterName.class ? category.cast(new PrinterName(name, null)) : null;
        }

        public DocFlavor[] getSupportedDocFlavors() {
            return new DocFlavor[0];
        }

        public boolean isDocFlavorSupported(DocFlavor flavor) {
            return false;
        }

        public Class<?>[] getSupportedAttributeCategories() {
            return new Class<?>[0];
        }

        public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
            return false;
        }

        public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
            return null;
        }

        public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
            return null;
        }

        public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
            return false;
        }

        public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
            return attributes;
        }

        public ServiceUIFactory getServiceUIFactory() {
            return null;
        }

        public String toString() {
            return name;
        }
    }
}
