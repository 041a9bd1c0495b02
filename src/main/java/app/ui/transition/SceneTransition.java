/*
 * Links a start scene to an end scene and carries a TransitionSpec, a CrashReportPolicy, or
 * neither. The spec and policy constructors throw IllegalArgumentException on null, and no
 * constructor sets both. toString shows both scene names and labels the transition with the spec's
 * name, with a fixed not-supported label when only the policy is set, or with auto.
 */
package app.ui.transition;

import app.crashreport.CrashReportPolicy;
import app.transition.TransitionSpec;

public final class SceneTransition {
   public final CrashReportPolicy cache;
   public int flags = 0;
   public final Scene endScene;
   public final Scene startScene;
   public final TransitionSpec transitionSpec;

   public SceneTransition(Scene startScene, Scene endScene, TransitionSpec transitionSpec) {
      if (transitionSpec != null) {
         this.startScene = startScene;
         this.endScene = endScene;
         this.transitionSpec = transitionSpec;
         this.cache = null;
      } else {
         throw new IllegalArgumentException();
      }
   }

   public SceneTransition(Scene startScene, Scene endScene) {
      this.startScene = startScene;
      this.endScene = endScene;
      this.transitionSpec = null;
      this.cache = null;
   }

   public SceneTransition(Scene startScene, Scene endScene, CrashReportPolicy cache) {
      if (cache != null) {
         this.startScene = startScene;
         this.endScene = endScene;
         this.transitionSpec = null;
         this.cache = cache;
      } else {
         throw new IllegalArgumentException();
      }
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("[");
      // Both scenes must be non-null here, since their names are read.
      builder.append(this.startScene.name);
      builder.append(" -> ");
      builder.append(this.endScene.name);
      builder.append(" <");
      TransitionSpec spec = this.transitionSpec;
      String label;
      if (spec != null) {
         label = spec.name;
      } else if (this.cache != null) {
         label = "EntranceTransitionNotSupport";
      } else {
         label = "auto";
      }

      builder.append(label);
      builder.append(">]");
      return builder.toString();
   }
}
