/*
 * Keeps an in-memory list of WorldModel objects and calls the registered listeners synchronously,
 * in registration order, after each add, remove or clear.
 */
package com.rentatix.rentatix.repository;

import com.rentatix.rentatix.WorldModel;
import com.rentatix.rentatix.interfaces.WorldModelManagerListener;

import java.util.ArrayList;

@Deprecated
public class WorldModelManager  {

    private final ArrayList<WorldModel> worldModels = new ArrayList<WorldModel>();
    private final ArrayList<WorldModelManagerListener> listeners = new ArrayList<WorldModelManagerListener>();



    /**
     * Returns the live list, so callers see later changes.
     */
    public Iterable<WorldModel> getWorldModels(){
        return worldModels;
    }

    /**
     * An index outside the list returns null instead of throwing.
     */
    public WorldModel getWorldModel(int Index){
        if((Index >= 0) && (Index < worldModels.size())){
            return worldModels.get(Index);
        }
        else{
            return null;
        }
    }

    public void addWorldModel(WorldModel worldModel) {
        worldModels.add(worldModel);
        for( WorldModelManagerListener listener : listeners){
            listener.worldModelAdded(worldModel);
        }
    }

    /**
     * Listeners are told even when the model was not in the list.
     */
    public void removeWorldModel(WorldModel worldModel) {
        worldModels.remove(worldModel);
        for( WorldModelManagerListener listener : listeners){
            listener.worldModelRemoved(worldModel);
        }
    }

    public void clear(){
        worldModels.clear();
        for( WorldModelManagerListener listener : listeners){
            listener.worldModelsCleared();
        }
    }


    /**
     * Null is ignored and duplicates are kept, so a listener added twice is called twice.
     */
    public void registerWorldModelManagerListener(WorldModelManagerListener listener){
        if(listener != null){
            listeners.add(listener);
        }
    }

    /**
     * Removes only one occurrence of a listener that was registered more than once.
     */
    public void unregisterWorldModelManagerListener(WorldModelManagerListener listener){
        if(listener != null){
            listeners.remove(listener);
        }
    }
}
