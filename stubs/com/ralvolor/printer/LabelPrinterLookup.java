// Stand-in for the label printer, a device these machines lack: where the machine has no default
// printer of its own, it offers one, LabelPrinter, whose name the label screens hand to the print
// program (PrinterName=); the print program's stand-in (stubs/print/BarcodePrint.sh) files the
// labels under it. It also takes the Java print jobs (vouchers printed from their preview): each
// page is filed as a PNG image in the same folder. Registered in
// META-INF/services/javax.print.PrintServiceLookup.
package com.ralvolor.printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * The lookup of the label printer. The platform's own printers are looked up first, so a machine
 * with a default printer keeps it. The label printer takes its labels from the print program, and
 * from Java printing the pages of a PrinterJob (the flavors PAGEABLE and PRINTABLE).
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
        return flavor == null || PRINTER.isDocFlavorSupported(flavor) ? getPrintServices() : new PrintService[0];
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
            return new PageJob(this);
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
            return new DocFlavor[]{DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE};
        }

        public boolean isDocFlavorSupported(DocFlavor flavor) {
            return DocFlavor.SERVICE_FORMATTED.PAGEABLE.equals(flavor) || DocFlavor.SERVICE_FORMATTED.PRINTABLE.equals(flavor);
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
    /**
     * A print job of the label printer: each page of the document is drawn on a white image of the
     * page's size and filed as an image, $LABEL_DIR/(printer)/(time)-(page).png (default ./labels).
     */
    static class PageJob implements DocPrintJob {
        private final PrintService service;

        PageJob(PrintService service) {
            this.service = service;
        }

        public PrintService getPrintService() {
            return service;
        }

        public PrintJobAttributeSet getAttributes() {
            return null;
        }

        public void addPrintJobListener(PrintJobListener listener) {
        }

        public void removePrintJobListener(PrintJobListener listener) {
        }

        public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
        }

        public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
        }

        public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
            try {
                Object data = doc.getPrintData();
                String dir = System.getenv("LABEL_DIR");
                File folder = new File(dir == null || dir.isEmpty() ? "labels" : dir, service.getName());
                String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
                for (int i = 0; ; i++) {
                    Pageable book = data instanceof Pageable ? (Pageable) data : null;
                    if (book != null && book.getNumberOfPages() != Pageable.UNKNOWN_NUMBER_OF_PAGES && i >= book.getNumberOfPages()) {
                        break;
                    }
                    PageFormat pf = book != null ? book.getPageFormat(i) : new PageFormat();
                    Printable page = book != null ? book.getPrintable(i) : (Printable) data;
                    BufferedImage img = new BufferedImage((int) Math.ceil(pf.getWidth()), (int) Math.ceil(pf.getHeight()),
                            BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = img.createGraphics();
                    g.setColor(Color.white);
                    g.fillRect(0, 0, img.getWidth(), img.getHeight());
                    g.setColor(Color.black);
                    int drawn = page.print(g, pf, i);
                    g.dispose();
                    if (drawn == Printable.NO_SUCH_PAGE) {
                        break;
                    }
                    if (!folder.isDirectory() && !folder.mkdirs()) {
                        throw new IOException("cannot make " + folder);
                    }
                    ImageIO.write(img, "png", new File(folder, stamp + "-" + (i + 1) + ".png"));
                }
            } catch (IOException | PrinterException e) {
                throw new PrintException(e);
            }
        }
    }
}
