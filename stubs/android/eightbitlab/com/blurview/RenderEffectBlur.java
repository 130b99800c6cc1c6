// Stand-in for the BlurView library's RenderEffect algorithm (no registry serves it); it blurs nothing.
package eightbitlab.com.blurview;

public class RenderEffectBlur implements BlurAlgorithm {
}
