/**
 * Animation data container for sprite animations.
 * Contains parts, points, frames, and sequences data.
 */
public final class AnimData {
    // Part data section (6 bytes per part)
    public short partCount;
    public byte[] partData = null;
    
    // Point data section (4 bytes per point)
    public short pointCount;
    public byte[] pointData = null;
    
    // Per-frame start offsets into the point data
    public short offsetCount;
    public short[] pointOffsets = null;
    
    // Frame data section (5 bytes per frame)
    public short frameCount;
    public byte[] frameData = null;
    
    // Animation sequence data
    public short sequenceCount;
    public short[] sequenceOffsets = null;

    /**
     * Creates animation data from the specified index.
     * @param animationIndex Animation resource index to load, or -1 for none
     */
    public AnimData(int animationIndex) {
        if (animationIndex != -1) {
            loadAnimation(animationIndex);
        }
    }

    /**
     * Clears all animation data and releases memory.
     */
    public final void clear() {
        partCount = -1;
        partData = null;
        pointCount = -1;
        pointData = null;
        offsetCount = -1;
        pointOffsets = null;
        frameCount = -1;
        frameData = null;
        sequenceCount = -1;
        sequenceOffsets = null;
    }

    /**
     * Loads animation data from the specified resource index.
     * @param animationIndex Animation resource index
     * @return Whether loading was successful
     */
    private boolean loadAnimation(int animationIndex) {
        int bytesRead = 0;
        
        // Load animation package
        GameCanvas.openResource("/ANIM.pak");
        GameCanvas.seekEntry(animationIndex);
        
        try {
            // Load part data (6 bytes per part)
            partCount = GameCanvas.readShort();
            // Counts are read as unsigned 16-bit values, so up to 65535 records fit despite the
            // short fields.
            partData = new byte[(partCount & 65535) * 6];
            bytesRead = GameCanvas.readBytes(partData, (partCount & 65535) * 6);
            if (bytesRead != (partCount & 65535) * 6) {
                // A short read leaves the earlier arrays filled and later ones unset; the
                // constructor ignores the result.
                return false;
            }
            
            // Load point data (4 bytes per point)
            pointCount = GameCanvas.readShort();
            pointData = new byte[(pointCount & 65535) * 4];
            bytesRead = GameCanvas.readBytes(pointData, (pointCount & 65535) * 4);
            if (bytesRead != (pointCount & 65535) * 4) {
                return false;
            }
            
            // Load the per-frame starts into the point data (accumulated from per-frame counts)
            offsetCount = GameCanvas.readShort();
            // Per-frame counts become running starts with one extra end entry, so frame f's parts
            // are pointOffsets[f] to pointOffsets[f+1]; counts 3, 2 give 0, 3, 5.
            pointOffsets = new short[(offsetCount & 65535) + 1];
            pointOffsets[0] = 0;
            for (int i = 1; i < (offsetCount & 65535) + 1; i++) {
                // Sums wrap past 65535 because each start is stored back into a short.
                pointOffsets[i] = (short) ((pointOffsets[i - 1] & 65535) + GameCanvas.readUByte());
            }
            
            // Load frame data (5 bytes per frame)
            frameCount = GameCanvas.readShort();
            frameData = new byte[(frameCount & 65535) * 5];
            bytesRead = GameCanvas.readBytes(frameData, (frameCount & 65535) * 5);
            if (bytesRead != (frameCount & 65535) * 5) {
                return false;
            }
            
            // Load sequence offsets
            sequenceCount = GameCanvas.readShort();
            // Same running-sum layout as pointOffsets, giving frame ranges per sequence.
            sequenceOffsets = new short[(sequenceCount & 65535) + 1];
            sequenceOffsets[0] = 0;
            for (int i = 1; i < (sequenceCount & 65535) + 1; i++) {
                sequenceOffsets[i] = (short) ((sequenceOffsets[i - 1] & 65535) + GameCanvas.readUByte());
            }
            
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
