package elt.icd.gen.model;

/**
 * One include of another file, by its href as written.
 */
public class Include
{
    private final String href;

    public Include(String href)
    {
        // Kept exactly as written; no path is resolved here.
        this.href = href;
    }

    public String getHref()
    {
        return href;
    }
}
