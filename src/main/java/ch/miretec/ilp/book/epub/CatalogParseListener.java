/*
 * Callback contract for catalog parsing: catalog start, each parsed issue definition, catalog end
 * and parse errors, each tagged with the reporting importer.
 */
package ch.miretec.ilp.book.epub;

import ch.miretec.ilp.book.mo.ILPIssueDef;

public interface CatalogParseListener
{
    void onCatalogStart(EpubImporter importer);
    void onIssueParsed(EpubImporter importer, ILPIssueDef issueDef);
    void onCatalogEnd(EpubImporter importer);
    void onParseError(EpubImporter importer);

}
