package com.nordeto.tfboysmusicalbum;

/**
 * This class forwards what is reported about the fetching of an
 *  {@link AudioItem} to the instance that owns this listener.
 **/
final class ItemListenerImpl implements ItemFetcher.ItemListener {
    private final Audio472457 owner;
    private final AudioItem item;
    
    /**
     * Creates a new listener object for the specified item.
     * @param   owner
     *          A handle that is used to access the instance that owns this listener.
     * @param   item
     *          The {@link AudioItem} instance which this listener will handle.
     **/
    ItemListenerImpl(final Audio472457 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Fetch results go straight to the owner together with the item this listener was made for.
     */
    @Override
    public final void onResult(final FetchResult result) {
        this.owner.onItemFetched(this.item, result);
    }
    
    @Override
    public final void onError(final String fileName, final int code) {
        // Only codes -3 and -1 record the file name on the owner; every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.owner.failedFileName = fileName;
                break;
            default:
                break;
        }
    }
}
