// Stand-in for the BlurView library's blur algorithm type (no registry serves it).
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
