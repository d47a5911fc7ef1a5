/*
 * Static helpers that a larger app calls with no shared state between them. The URL checks parse a
 * string into a URI and accept it only if it is an https link to one fixed host in a given path
 * shape. readAllBytes fills a queue of growing chunks, and joinBuffers then merges them into one
 * array. The task helpers create, submit and block on TaskImpl instances, and both awaits hand the
 * finished task to getTaskResult to turn its outcome into a return value or an exception.
 */
package app.util;

import common.Checks;

import tasks.AwaitListener;
import tasks.CallableRunnable;
import tasks.CancelCallback;
import tasks.DefaultExecutors;
import tasks.DirectExecutor;
import tasks.ListenerEntry;
import tasks.SuccessCallback;
import tasks.TaskImpl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import features.ApiFlag;
import features.FeatureDelegate;
import features.FeatureFlag;
import features.FeatureSupport;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.ByteInput;

public abstract class AppUtils
{
	public static boolean isRootUrl(String currentUrl)
	{
		try
		{
			URI currentUri = new URI(currentUrl);
			String path = currentUri.getRawPath();
			return (isSecureAppUri(currentUri) && (path.isEmpty() || path.equals("/")) &&
			currentUri.getRawQuery() == null &&
			currentUri.getRawFragment() == null);
		}
		catch (Exception e)
		{}
		return false;
	}

	public static boolean isSecureAppUri(URI uri)
	{
		// getPort() is -1 when no port is written, so the default and an explicit 443 both pass.
		// Any user-info part fails the check.
		return "https".equalsIgnoreCase(uri.getScheme()) &&
		"rides.example".equalsIgnoreCase(uri.getHost()) &&
		uri.getRawUserInfo() == null &&
		(uri.getPort() == -1 || uri.getPort() == 443);
	}
	public static boolean isDriverUrl(String currentUrl)
	{
		try
		{
			URI currentUri = new URI(currentUrl);
			String path = currentUri.getRawPath();
			// The path must be exactly "/driver/" or "/driver/" plus one name made of letters,
			// digits, '_' or '-' and ending in ".php". Deeper paths fail.
			return (isSecureAppUri(currentUri) && path.matches("/driver/(?:[a-zA-Z0-9_-]+\\.php)?"));
		}
		catch (Exception e)
		{}
		return false;
	}

	public static TaskImpl forResult(Object result)
	{
		TaskImpl task = new TaskImpl();
		task.setResult(result);
		return task;
	}

	/**
	 * Throws for a name with no matching ApiFlag, so callers cannot confuse a typo with a disabled
	 * flag. It returns true if any flag with that name is enabled or forced.
	 */
	public static boolean isFeatureEnabled(String feature)
	{
		// Reading the delegate loads FeatureSupport, which declares every flag in ApiFlag.values.
		FeatureDelegate delegate = FeatureSupport.delegate;
		HashSet<FeatureFlag> flagsWithName = new HashSet<>();
		for (FeatureFlag flag : ApiFlag.values)
		{
			if (((ApiFlag) flag).name.equals(feature))
			{
				flagsWithName.add(flag);
			}
		}
		if (flagsWithName.isEmpty())
		{
			throw new RuntimeException("Unknown feature ".concat(feature));
		}
		for (FeatureFlag flag : flagsWithName)
		{
			ApiFlag apiFlag = (ApiFlag) flag;
			if (apiFlag.isEnabled() || apiFlag.isForced())
			{
				return true;
			}
		}
		return false;
	}

	public static SharedPreferences getMessagingPreferences(Context context)
	{
		// Falls back to the given context when it has no application context.
		Context appContext = context.getApplicationContext();
		if (appContext != null)
		{
			context = appContext;
		}
		return context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
	}

	// Concatenates the queued chunks into a single array of totalLength bytes.
	public static byte[] joinBuffers(ArrayDeque<byte[]> buffers, int totalLength)
	{
		if (buffers.isEmpty())
		{
			return new byte[0];
		}
		byte[] first = buffers.remove();
		if (first.length == totalLength)
		{
			// Returns the first chunk itself, with no copy, when it already holds exactly
			// totalLength bytes.
			return first;
		}
		int remaining = totalLength - first.length;
		byte[] joined = Arrays.copyOf(first, totalLength);
		while (remaining > 0)
		{
			byte[] buffer = buffers.remove();
			// The last chunk is usually only partly filled, so the copy is cut to the bytes still
			// owed. Example: chunks of 128 and 512 with totalLength 300 copy the first 128 bytes,
			// then 172 from the second.
			int count = Math.min(remaining, buffer.length);
			System.arraycopy(buffer, 0, joined, totalLength - remaining, count);
			remaining -= count;
		}
		return joined;
	}

	// Reads the whole input in growing chunks, up to the maximum array size.
	public static byte[] readAllBytes(ByteInput byteInput) throws IOException
	{
		ArrayDeque<byte[]> queue = new ArrayDeque<>(20);
		// highestOneBit(0) is 0, so the first chunk is always 128 bytes.
		int bufLen = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2));
		int totalLen = 0;
		// 2147483639 is the largest length this method will build an array of, and chunk sizes are
		// clamped so the total never exceeds it.
		while (totalLen < 2147483639)
		{
			int chunkLen = Math.min(bufLen, 2147483639 - totalLen);
			byte[] chunk = new byte[chunkLen];
			queue.add(chunk);
			int count = 0;
			while (count < chunkLen)
			{
				int nread = byteInput.read(chunk, count, chunkLen - count);
				if (nread == -1)
				{
					// End of input, where totalLen counts only the bytes actually read, not the
					// chunk capacity.
					return joinBuffers(queue, totalLen);
				}
				count += nread;
				totalLen += nread;
			}
			// Chunks grow fourfold below 4096 bytes and twofold after that: 128, 512, 2048, 8192,
			// 16384 and so on. The long math keeps the product from overflowing before the clamp.
			long newLen = (long) bufLen * (bufLen < 4096 ? 4 : 2);
			if (newLen > Integer.MAX_VALUE) {
				bufLen = Integer.MAX_VALUE;
			} else if (newLen < Integer.MIN_VALUE) {
				bufLen = Integer.MIN_VALUE;
			} else {
				bufLen = (int) newLen;
			}
		}

		// The cap was reached, so one more byte means the input cannot fit in a single array.
		if (byteInput.read() != -1) {
			throw new OutOfMemoryError("input is too large to fit in a byte array");
		}
		return joinBuffers(queue, 2147483639);
	}

	/**
	 * Blocks the calling thread until the task finishes, then maps its outcome through
	 * getTaskResult. It throws IllegalStateException on the main looper thread.
	 */
	public static Object awaitTask(TaskImpl task) throws InterruptedException, ExecutionException
	{
		if (Looper.getMainLooper() == Looper.myLooper())
		{
			throw new IllegalStateException("Must not be called on the main application thread");
		}
		Checks.checkNotMainThread();
		Checks.checkNotNull(task, "Task must not be null");
		// A finished task is answered at once without registering any listener.
		if (task.isComplete())
		{
			return getTaskResult(task);
		}
		AwaitListener awaitListener = new AwaitListener();
		DirectExecutor executor = DefaultExecutors.DIRECT;
		task.addListener(executor, awaitListener);
		ListenerEntry successListener = new ListenerEntry(executor, (SuccessCallback)awaitListener);
		task.dispatcher.execute(successListener);
		task.drainPending();
		task.dispatcher.execute(new ListenerEntry(executor, (CancelCallback)awaitListener));
		task.drainPending();
		// Waits with no time limit, so it returns only once the listener's latch opens or the
		// thread is interrupted.
		awaitListener.latch.await();
		return getTaskResult(task);
	}

	/**
	 * Returns the task at once, and the executor later runs the callable through CallableRunnable.
	 */
	public static TaskImpl submitCallable(Executor executor, Callable callable)
	{
		Checks.checkNotNull(executor, "Executor must not be null");
		TaskImpl task = new TaskImpl();
		executor.execute(new CallableRunnable(task, callable, 5, false));
		return task;
	}

	/**
	 * Same flow as awaitTask, but the timeout is always read in seconds. If the latch has not
	 * opened by then, it throws TimeoutException.
	 */
	public static Object awaitTaskTimeout(TaskImpl task, long timeout) throws InterruptedException, ExecutionException, TimeoutException
	{
		TimeUnit unit = TimeUnit.SECONDS;
		if (Looper.getMainLooper() == Looper.myLooper())
		{
			throw new IllegalStateException("Must not be called on the main application thread");
		}
		Checks.checkNotMainThread();
		Checks.checkNotNull(task, "Task must not be null");
		Checks.checkNotNull(unit, "TimeUnit must not be null");
		if (task.isComplete())
		{
			return getTaskResult(task);
		}
		AwaitListener awaitListener = new AwaitListener();
		DirectExecutor executor = DefaultExecutors.DIRECT;
		task.addListener(executor, awaitListener);
		ListenerEntry successListener = new ListenerEntry(executor, (SuccessCallback)awaitListener);
		task.dispatcher.execute(successListener);
		task.drainPending();
		task.dispatcher.execute(new ListenerEntry(executor, (CancelCallback)awaitListener));
		task.drainPending();
		if (!awaitListener.latch.await(timeout, unit))
		{
			throw new TimeoutException("Timed out waiting for Task");
		}
		return getTaskResult(task);

	}

	/**
	 * Expects a completed task. Success returns the result, cancellation throws
	 * CancellationException, and any other outcome wraps the task's exception in an
	 * ExecutionException.
	 */
	public static Object getTaskResult(TaskImpl task) throws ExecutionException
	{
		if (task.isSuccessful())
		{
			return task.getResult();
		}
		if (task.canceled)
		{
			throw new CancellationException("Task is already canceled");
		}
		throw new ExecutionException(task.getException());
	}

	/**
	 * Returns null when there is no handler. Otherwise remoteClass must be an interface, because
	 * Proxy can only implement interfaces, and it is loaded through AppUtils' class loader.
	 */
	public static Object createProxy(Class remoteClass, InvocationHandler handler)
	{
		if (handler == null)
		{
			return null;
		}
		return remoteClass.cast(Proxy.newProxyInstance(AppUtils.class.getClassLoader(), new Class[]{remoteClass}, handler));
	}
}
