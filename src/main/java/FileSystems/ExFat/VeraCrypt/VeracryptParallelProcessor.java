/*
 * Splits a buffer of whole sectors into about one slice per thread and runs XTS-AES-256 encryption
 * or decryption of the slices on a fixed thread pool, waiting for all of them before returning.
 * Each task borrows a native cipher context from one of two pools keyed with the shared master
 * key, so no two tasks use the same context at once. Each slice's first data unit number is the
 * starting LBA plus the slice's sector offset in the buffer. close should come last: it stops the
 * pool and releases the pooled contexts.
 */
package FileSystems.ExFat.VeraCrypt;

import Common.IObjectFactory;
import Common.Pools.ObjectPool;
import Common.Require;

import FileSystems.Native;

import com.google.common.base.Function;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class VeracryptParallelProcessor implements AutoCloseable
{
  //region Private Fields

  private static final int __ThreadCount = Runtime.getRuntime().availableProcessors();
  /**
   * Thread creation is synchronized because the pool may create threads from different callers,
   * which keeps the Veracrypt-N names unique.
   */
  private final ExecutorService __Executor = Executors.newFixedThreadPool(__ThreadCount, new ThreadFactory() {
    private int count = 0;
    @Override
    public Thread newThread(Runnable r)
    {
      synchronized (this)
      {
        return new Thread(r, "Veracrypt-" + count++);
      }
    }
  });

  private final ByteBuffer __MasterKey;

  /**
   * The third argument is the slice's first sector index within the whole request, not the slice's
   * ordinal.
   */
  private interface IProcessor
  {
    void Process(ByteBuffer inSlice, ByteBuffer outSlice, int sliceIndex);
  }

  //endregion

  //region Nested Classes

  private static class OpenSslContextUtilizer implements Function<Integer, Object>
  {
    /**
     * Frees one native context; both pools are given this as their release function.
     */
    @Override
    public Object apply(Integer ctx)
    {
      Native.FreeCtx(ctx);
      return null;
    }
  }

  //endregion

  //region Context Pools

  private final ObjectPool<Integer> __EncryptionContextsPool = new ObjectPool<>(
      new IObjectFactory<Integer>()
      {
        // Contexts are created on demand from the master key; encryption and decryption contexts
        // live in separate pools.
        @Override
        public Integer Create()
        {
          return Native.XtsAes256InitEncryptCtx(__MasterKey);
        }
      }, new OpenSslContextUtilizer()
  );

  private final ObjectPool<Integer> __DecryptionContextsPool = new ObjectPool<>(
      new IObjectFactory<Integer>()
      {
        @Override
        public Integer Create()
        {
          return Native.XtsAes256InitDecryptCtx(__MasterKey);
        }
      }, new OpenSslContextUtilizer()
  );

  //endregion

  //region Contructors

  public VeracryptParallelProcessor(ByteBuffer masterKey)
  {
    Require.NotNull(masterKey);
    __MasterKey = masterKey;
  }

  //endregion

  //region Private Methods

  private void ProcessByteBufferParallel(ByteBuffer in, final ByteBuffer out, final int step, final IProcessor action)
  {
    // Input and output must be the same size and a whole number of steps (sectors).
    Require.Require(in.remaining() == out.remaining());
    Require.Require(in.remaining() % step == 0);

    int stepsCount = in.remaining() / step;
    // For example, 4096 sectors on 8 threads gives 512-sector (262144-byte) slices; 3 sectors on 8
    // threads gives one-sector slices.
    int stepsPerSlice = Math.max(stepsCount / __ThreadCount, 1);
    int sliceSize = stepsPerSlice * step;

    Queue<Future<?>> futures = new ArrayDeque<>(in.remaining() / sliceSize);

    int initialInPos = in.position();
    final int initialOutPos = out.position();

    final int end = in.limit();
    for (int curr = in.position(); curr < end; curr += sliceSize)
    {
      // The last slice is shorter when the step count does not divide evenly, e.g. 9 sectors on 4
      // threads gives slices of 2, 2, 2, 2 and 1.
      in.position(curr).limit(curr + Math.min(end - curr, sliceSize));

      /* The output slice sits at the same relative offset as the input slice. */
      out.position(initialOutPos + in.position() - initialInPos).limit(out.position() + in.remaining());

      // Slices are taken as views before submitting, so the loop can keep moving position and
      // limit without disturbing running tasks.
      final int sliceIndex = (in.position() - initialInPos) / sliceSize;

      final ByteBuffer inSlice = in.slice();
      final ByteBuffer outSlice = out.slice();
      futures.add(__Executor.submit(new Runnable()
      {
        @Override
        public void run()
        {
          // Converts the slice ordinal back to a sector offset, e.g. slice 2 of 512-sector slices
          // starts at sector 1024.
          action.Process(inSlice, outSlice, sliceIndex * sliceSize / step);
        }
      }));
    }

    try
    {
      for (Future<?> fut : futures)
      {
        // Waits for every slice; the first failure is rethrown unchecked, and the buffers'
        // positions and limits stay wherever the loop left them.
        fut.get();
      }
    } catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  //endregion

  //region Public Methods

  public void Encrypt(ByteBuffer plaintext, final ByteBuffer ciphertext, final int sectorSize, final long startLba)
  {
    ProcessByteBufferParallel(plaintext, ciphertext, sectorSize, new IProcessor()
    {
      @Override
      public void Process(ByteBuffer inSlice, ByteBuffer outSlice, int sliceIndex)
      {
        // Each slice starts its data unit numbering at its own LBA, so the result matches
        // processing the whole buffer in one pass.
        long lba = startLba + sliceIndex;
        Integer ctx = __EncryptionContextsPool.Allocate();
        Native.XtsAes256EncryptDataUnit(ctx, inSlice, outSlice, lba, sectorSize);
        // The context goes back to the pool only after a normal return.
        __EncryptionContextsPool.Free(ctx);
      }
    });
  }

  public void Decrypt(ByteBuffer ciphertext, final ByteBuffer plaintext, final int sectorSize, final long startLba)
  {
    ProcessByteBufferParallel(ciphertext,  plaintext, sectorSize, new IProcessor()
    {
      @Override
      public void Process(ByteBuffer inSlice, ByteBuffer outSlice, int sliceIndex)
      {
        long lba = startLba + sliceIndex;
        Integer ctx = __DecryptionContextsPool.Allocate();
        Native.XtsAes256DecryptDataUnit(ctx, inSlice, outSlice, lba, sectorSize);
        __DecryptionContextsPool.Free(ctx);
      }
    });
  }

  //endregion

  //region AutoCloseable Implementation

  @Override
  public void close()
  {
    // shutdown lets submitted tasks finish, but the pools are closed without waiting for them.
    __Executor.shutdown();
    __EncryptionContextsPool.close();
    __DecryptionContextsPool.close();
  }

  //endregion
}
