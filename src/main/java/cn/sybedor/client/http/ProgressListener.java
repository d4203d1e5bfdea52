package cn.sybedor.client.http;

/**
 *
 * 进度回调接口
 * 
 */
public interface ProgressListener {
    
    /**开始执行*/
    public void started();

    /**进度更新*/
    public void processing(long downsize, long size);

    /**结束执行*/
    public void completed();
    
    /**进度回调的更新间隔*/
    public int getUpdateInterval();
    
}
