package app.ui.callbacks;

import com.fenvotor.saltim.ui.pdfviewer.ViewPDFActivity;

/**
 * The component is cast to this to inject a ViewPDFActivity.
 */
public interface ViewPdfInjector {
    void inject(ViewPDFActivity target);
}
