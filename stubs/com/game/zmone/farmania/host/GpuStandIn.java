package com.game.zmone.farmania.host;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GPU, which the JVM host lacks: GL calls draw nothing. Shaders compile and
 * link, objects get fresh ids, strings are never null and other queries answer zero.
 */
public class GpuStandIn {
	private static final AtomicInteger ids = new AtomicInteger();

	public static GL20 gl20() {
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class },
				(proxy, method, args) -> answer(method.getName(), method.getReturnType(), args));
	}

	public static GL10 gl10() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> answer(method.getName(), method.getReturnType(), args));
	}

	private static Object answer(String name, Class<?> type, Object[] args) {
		if ((name.equals("glGetShaderiv") && (Integer) args[1] == GL20.GL_COMPILE_STATUS)
				|| (name.equals("glGetProgramiv") && (Integer) args[1] == GL20.GL_LINK_STATUS)) {
			((IntBuffer) args[2]).put(0, 1);
		}
		if (name.equals("glGetString")) {
			return (Integer) args[0] == GL20.GL_EXTENSIONS ? "" : "OpenGL ES 2.0";
		}
		if (type == String.class) {
			return "";
		}
		if (type == int.class) {
			return name.startsWith("glGen") || name.startsWith("glCreate") ? ids.incrementAndGet() : 0;
		}
		if (type == boolean.class) {
			return false;
		}
		if (type == float.class) {
			return 0f;
		}
		if (type == long.class) {
			return 0L;
		}
		// Void calls end here too, so glGenBuffers, glGetIntegerv and the like leave their
		// IntBuffer untouched, where real GL writes names or values into it.
		return null;
	}
}
