package imc.tag;

import java.io.Serializable;
import java.util.HashMap;

public class MedicConfiguration implements Serializable {
    /**
     * Each state carries a numeric code, returned by getValue: 0 for disabled, 1 for enabled, 2
     * for ignored.
     */
    enum GRID_LINE_STATE {
        DISABLED(0),
        ENABLED(1),
        IGNORED(2);

        private int mValue;

        private GRID_LINE_STATE(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return this.mValue;
        }
    }

    /**
     * Keys are grid line numbers starting at 1.
     */
    private HashMap<Integer, GRID_LINE_STATE> mGridLineMap;
    private int mGridLineCount;

    protected MedicConfiguration(int gridLineCount) {
        this.mGridLineCount = gridLineCount;
        mGridLineMap = new HashMap<>();
        // A count of 3 gives keys 1, 2 and 3; a count of 0 or below leaves the map empty.
        for(int position = 1; position <= this.mGridLineCount; position++){
            mGridLineMap.put(position, GRID_LINE_STATE.DISABLED);
        }
    }

    public int getGridLineCount(){
        return this.mGridLineCount;
    }

    /**
     * Returns the map itself, so changes made by a caller alter this configuration.
     */
    public HashMap<Integer, GRID_LINE_STATE> getLineTypeMap(){
        return this.mGridLineMap;
    }

    public void setGridLineEnabled(int gridLine)throws Exception{
        if(mGridLineMap.containsValue(gridLine) == true){
            throw new Exception();
        }else{
            mGridLineMap.put(gridLine, GRID_LINE_STATE.ENABLED);
        }
    }

    public void setGridLineDisabled(int gridLine) throws Exception{
        if(mGridLineMap.containsValue(gridLine) == true){
            throw new Exception();
        }else{
            mGridLineMap.put(gridLine, GRID_LINE_STATE.DISABLED);
        }
    }

    public void setGridLineIgnored(int gridLine) throws Exception{
        if(mGridLineMap.containsValue(gridLine) == true){
            throw new Exception();
        }else{
            mGridLineMap.put(gridLine, GRID_LINE_STATE.IGNORED);
        }
    }

    public boolean isGridLineEnabled(int gridLine){
        // A line number with no entry maps to null, so all three is-methods return false for it.
        if(this.mGridLineMap.get(gridLine) == GRID_LINE_STATE.ENABLED){
            return true;
        }else {
            return false;
        }
    }

    public boolean isGridLineDisabled(int gridLine){
        if(this.mGridLineMap.get(gridLine) == GRID_LINE_STATE.DISABLED){
            return true;
        }else{
            return false;
        }
    }

    public boolean isGridLineIgnored(int gridLine){
        if(this.mGridLineMap.get(gridLine) == GRID_LINE_STATE.IGNORED){
            return true;
        }else{
            return false;
        }
    }

}
