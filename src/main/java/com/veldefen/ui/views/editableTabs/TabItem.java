package com.veldefen.ui.views.editableTabs;

import android.content.Context;
import android.content.Intent;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.news.SimpleNewsListActivity;
import com.veldefen.ui.quotelist.QuoteListActivity;
import com.veldefen.ui.quotelist.trading.TradingQuoteListActivity;

import java.io.Serializable;

/**
 * The Class TabItem.
 */
public class TabItem implements Serializable{

    private static final long serialVersionUID = -4969650631543916380L;
    
   private String name;

   private final String id;

   private Class<?> clazz;

   private int index;

   /**
    * Transient, so not serialized. After deserialization this is 0 and dimensions is null rather
    * than {0,0}, because field initializers do not run then.
    */
   private transient int iconId =0;

   private final String parent;

   private final boolean alwaysHidden;

   private boolean isVisible;

   public transient int[] dimensions = {0,0};
   
   /**
    * Instantiates a new tab item.
    *
    * @param name the name
    * @param parent the parent id
    * @param id the id
    * @param iconId the icon id
    * @param clazz the clazz
    * @param isVisible the is visible
    */
   public TabItem(String name, String parent, String id,int iconId,
           Class<?> clazz, boolean isVisible) {
      this.name = name;
      this.id = id;
      this.iconId = iconId;
      this.isVisible = isVisible;
      this.clazz = clazz;
      this.parent = parent;
      this.alwaysHidden = false;
   }

   /**
    * Builds an item with no parent and no activity class. Here clazz stays null, isVisible is
    * false and iconId is 0.
    */
   public TabItem(String name, String id, boolean alwaysHidden) {
      this.name = name;
      this.id = id;
      this.alwaysHidden = alwaysHidden;
      this.parent = null;
   }
   /**
    * Instantiates a new tab item.
    *
    * @param name the name
    * @param parent the parent id
    * @param id the id
    * @param iconId the icon id
    * @param dimensions the dimensions
    * @param clazz the clazz
    * @param isVisible the is visible
    */
   public TabItem(String name, String parent, String id,int iconId,int[] dimensions,
           Class<?> clazz, boolean isVisible) {
       // The array is kept by reference, so later changes to it by the caller show up in this
       // item.
       this(name,parent,id,iconId,clazz,isVisible);
       this.dimensions = dimensions;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   @Override
   public final String toString() {
      return name;
   }
   
   public String getParent(){
   	return parent;
   }

   /**
    * Gets the index.
    *
    * @return the index
    */
   public int getIndex() {
      return index;
   }

   /**
    * Return true if the TabItem will show to user.
    *
    * @return true, if is visible
    */
   public boolean isVisible() {
      return isVisible;
   }

   /**
    * Sets the visible.
    *
    * @param isVisible the new visible
    */
   public void setVisible(boolean isVisible) {
      this.isVisible = isVisible;
   }
   
   public boolean isAlwaysHidden(){
      return this.alwaysHidden;
   }

   /**
    * Gets the id.
    *
    * @return the id
    */
   public String getId() {
      return id;
   }

   
   /**
    * Gets the clazz.
    *
    * @return the clazz
    */
   public Class<?> getClazz() {
      return clazz;
   }

   
   /**
    * Sets the clazz.
    *
    * @param clazz the new clazz
    */
   public void setClazz(Class<?> clazz) {
      this.clazz = clazz;
   }

   /**
    * Gets the name.
    *
    * @return the name
    */
   public String getName() {
      return name;
   }
   
   /**
    * Sets the name.
    *
    * @param name the new name
    */
   public void setName(String name) {
      this.name = name;
   }
   

   /**
    * Sets the icon id.
    *
    * @param iconId the new icon id
    */
   public void setIconId(int iconId) {
      this.iconId = iconId;
   }

   /**
    * Gets the icon id.
    *
    * @return the icon id
    */
   public int getIconId() {
      return iconId;
   }
   
   /**
    * Sets the dimensions.
    *
    * @param dimensions the new dimensions
    */
   public void setDimensions(int[] dimensions) {
       this.dimensions = dimensions;
   }
   
   public Intent createLaunchIntent(Context context) {
       Intent intent = new Intent(context, clazz);
       // Only these three list screens get the tab id as the "quoteListCode" extra. The check
       // compares exact classes, so subclasses get no extra.
       if(clazz == TradingQuoteListActivity.class || clazz == QuoteListActivity.class || clazz == SimpleNewsListActivity.class){
           intent.putExtra("quoteListCode",getId());
       }
       return intent;
   }
   
   /**
    * Every item reports itself available, and the app argument is not read.
    */
   public boolean isAvailable(BaseApplication app) {
       return true;
   }

    public boolean isEditableFor(String id) {
        // Items with the fixed ids "My List", "News" and "MT4" are never editable, nor is the item
        // whose id equals the argument. A null argument excludes only the fixed ones.
        return !this.id.equals("My List") && !this.id.equals("News") && !this.id.equals("MT4") && !this.id.equals(id);
    }
}
