/*
 * A named scene with animated and visible flags, a numeric id, a counter, and lists of transitions
 * added as start or end transitions. Each list is created on its first add, so it stays null for a
 * scene with none. onEnter does nothing here and subclasses may override it.
 */
package app.ui.transition;

import com.google.protobuf.a0_2;

import java.util.ArrayList;

public class Scene {
   public final boolean isAnimated;
   public ArrayList endTransitions;
   public ArrayList startTransitions;
   public final boolean isVisible;
   public final String name;
   public int sceneId;
   public int invokeCount;

   public Scene(String name) {
      // A scene built from a name alone is not animated and is visible.
      this(name, false, true);
   }

   public Scene(String name, boolean isAnimated, boolean isVisible) {
      this.sceneId = 0;
      this.invokeCount = 0;
      this.name = name;
      this.isAnimated = isAnimated;
      this.isVisible = isVisible;
   }

   public final void addEndTransition(SceneTransition transition) {
      if (this.endTransitions == null) {
         this.endTransitions = new ArrayList();
      }

      this.endTransitions.add(transition);
   }

   public final void addStartTransition(SceneTransition transition) {
      if (this.startTransitions == null) {
         this.startTransitions = new ArrayList();
      }

      this.startTransitions.add(transition);
   }

   public void onEnter() {
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("[");
      builder.append(this.name);
      builder.append(" ");
      return a0_2.m(builder, this.sceneId, "]");
   }
}
