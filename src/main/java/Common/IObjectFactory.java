/*
 * Makes a new object each time it is asked, as ObjectPool does when no freed object is left.
 */
package Common;

public interface IObjectFactory<T>
{
	T Create();
}
