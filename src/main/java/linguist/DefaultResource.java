package linguist;

/**
 * A resource hosted by the main window: it is handed the window, searched, and closed.
 */
public abstract class DefaultResource {
    
    public abstract void setMainView(MainView topui);
    
    public abstract void search(String key, String rep);
    
    public abstract void closeResource();
    
    public abstract void minusResource();
    
    public abstract void plusResource();
}
