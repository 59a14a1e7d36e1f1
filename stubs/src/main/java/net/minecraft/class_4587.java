// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/** MatrixStack: a stack of position and normal matrices. */
public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.addLast(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    /** translate. */
    public void method_46416(float x, float y, float z) {
        stack.getLast().positionMatrix.translate(x, y, z);
    }

    /** multiply: rotates both matrices. */
    public void method_22907(Quaternionfc rotation) {
        class_4665 top = stack.getLast();
        top.positionMatrix.rotate(rotation);
        top.normalMatrix.rotate(rotation);
    }

    /** push: a copy of the top entry goes on top. */
    public void method_22903() {
        class_4665 top = stack.getLast();
        stack.addLast(new class_4665(new Matrix4f(top.positionMatrix), new Matrix3f(top.normalMatrix)));
    }

    /** pop. */
    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("Pose stack underflow");
        stack.removeLast();
    }

    /** peek. */
    public class_4665 method_23760() {
        return stack.getLast();
    }

    /** MatrixStack.Entry. */
    public static final class class_4665 {
        private final Matrix4f positionMatrix;
        private final Matrix3f normalMatrix;

        class_4665(Matrix4f positionMatrix, Matrix3f normalMatrix) {
            this.positionMatrix = positionMatrix;
            this.normalMatrix = normalMatrix;
        }

        /** getPositionMatrix. */
        public Matrix4f method_23761() { return positionMatrix; }

        /** getNormalMatrix. */
        public Matrix3f method_23762() { return normalMatrix; }
    }
}
