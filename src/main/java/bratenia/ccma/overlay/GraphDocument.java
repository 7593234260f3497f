package bratenia.ccma.overlay;

import bratenia.ccma.core.workspace.base.Document;
import bratenia.ccma.core.workspace.document.DocumentInfo;
import bratenia.ccma.core.workspace.history.HistoryDocument;
import bratenia.ccma.core.workspace.layers.LayerDocument;
import bratenia.ccma.core.workspace.peaks.PeakDocument;
import bratenia.ccma.core.workspace.regions.RegionDocument;

/**
 * The document of a graph view, filling every document role of its context.
 */
public interface GraphDocument extends Document, DocumentInfo, RegionDocument, HistoryDocument, PeakDocument, LayerDocument
{
}
