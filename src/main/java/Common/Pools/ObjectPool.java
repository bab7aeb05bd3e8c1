/*
 * Objects that are allocated and never freed are not tracked, so close reaches only the ones in
 * the queue. Allocate still works after close and makes new objects.
 */
package Common.Pools;

import Common.IObjectFactory;

import com.google.common.base.Function;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A thread-safe pool: Allocate hands out a freed object or a new one, Free takes it back, and
 * close() hands every pooled object to the utilizer.
 */
public class ObjectPool<T> implements AutoCloseable
{
	private final IObjectFactory<T> __Factory;
	private final Function<T, ?> __Utilizer;
	private final Queue<T> __Free = new ConcurrentLinkedQueue<>();

	public ObjectPool(IObjectFactory<T> factory, Function<T, ?> utilizer)
	{
		__Factory = factory;
		__Utilizer = utilizer;
	}

	public T Allocate()
	{
		T item = __Free.poll();
		return item != null ? item : __Factory.Create();
	}

	public void Free(T item)
	{
		// ConcurrentLinkedQueue rejects null, so freeing null throws NullPointerException. Freeing
		// the same object twice puts it in the pool twice.
		__Free.add(item);
	}

	@Override
	public void close()
	{
		T item;
		while ((item = __Free.poll()) != null) {
			__Utilizer.apply(item);
		}
	}
}
