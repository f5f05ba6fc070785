/*
 * Stores ItemDescriptor objects in an IndexedKeyedList keyed by item id, so they can be read in
 * list order through getItems or fetched by id through getItem.
 */
package unnamed;

public class ItemRegistry {

    /**
     * One shared, stateless extractor that boxes each item's short id into the Short key.
     */
    public static final KeyExtractor<ItemDescriptor, Short> idExtractor = new KeyExtractor<ItemDescriptor, Short>() {
        @Override
        public Short extractKey(ItemDescriptor item) {
            return item.getId();
        }
    };

    private final IndexedKeyedList<ItemDescriptor, Short> store;

    public ItemRegistry() {
        store = new IndexedKeyedList<ItemDescriptor, Short>(idExtractor);
    }


    public ItemList<ItemDescriptor> getItems() {
        return store;
    }

    public ItemDescriptor getItem(short id) {
        return store.getByKey(id);
    }

    public void addItem(ItemDescriptor item) {
        store.add(item);
    }

}
