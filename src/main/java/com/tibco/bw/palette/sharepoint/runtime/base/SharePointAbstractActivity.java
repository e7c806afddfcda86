/*
 * Runs SharePoint activities asynchronously. init reads the wait time, captures the activity class
 * loader, checks that a shared connection is configured, runs the subclass setup and creates a
 * cached thread pool. execute marks the activity pending and submits a SharePointExecutor, storing
 * its Future in executingTasks under the execution id plus the activity name so cancel can
 * interrupt it. The executor calls the subclass execute and hands the notifier either a
 * serializable output document or the Throwable it caught. postExecute drops the task entry, then
 * returns the document or turns the Throwable into an ActivityFault and logs it.
 */
package com.tibco.bw.palette.sharepoint.runtime.base;

import com.tibco.bw.palette.sharepoint.runtime.common.util.XMLUtil;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.ActivityTimedOutException;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointActivityLifeCycleFault;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginAbstractException;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginException;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointRemoteException;
import com.tibco.bw.palette.sharepoint.runtime.log.SPActivityLogger;
import com.tibco.bw.runtime.ActivityFault;
import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.bw.runtime.AsyncActivity;
import com.tibco.bw.runtime.AsyncActivityCompletionNotifier;
import com.tibco.bw.runtime.AsyncActivityController;
import com.tibco.bw.runtime.ProcessContext;
import com.tibco.bw.runtime.util.SerializableXMLDocument;
import com.tibco.bw.sharedresource.sharepoint.runtime.SharePointConnectionResource;
import com.tibco.neo.localized.LocalizedMessage;
import com.tibco.palette.bw6.sharepoint.exception.SPDataValidationException;
import com.tibco.palette.bw6.sharepoint.exception.SPPluginException;
import com.tibco.palette.bw6.sharepoint.log.LogUtil;
import com.tibco.palette.bw6.sharepoint.metadata.SharePointMetaDataRepo;
import com.tibco.palette.bw6.sharepoint.metadata.SharePointMetaDataRepoServer;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.axis2.AxisFault;
import org.genxdm.Model;
import org.genxdm.ProcessingContext;
import org.genxdm.io.FragmentBuilder;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;
import org.osgi.framework.BundleContext;

public abstract class SharePointAbstractActivity<N> extends AsyncActivity<N>{

	// -- plugin wait Time process
	private static long waitTime =  10*60*1000;// set default waitTime
	/**
	 * Set after the first load attempt, even a failed one, so later init calls skip the property
	 * lookup.
	 */
	private static boolean isWaitTimeLoaded = false;
	// the system property holds the wait time in seconds
	private synchronized void loadWaitTime(){
		if(isWaitTimeLoaded == false){
			String key="com.tibco.bw.palette.sharepoint.waitTime";
			if(System.getProperty(key) != null){
				try{
					// A non-numeric value makes the Long constructor throw, and the empty catch
					// then leaves the default in place.
					waitTime = (new Long(System.getProperty(key)))*1000;
					activityLogger.debug(SharedMessageBundle.DEBUG_COMMON_INFO, "set up wait time for SharePoint BW plugin:"+ waitTime);
				}catch(Throwable t){}
			}
			isWaitTimeLoaded = true;
		}
	}

	/**
	 * Seconds. It is multiplied by 1000 for the connection timeout and for the value reported in a
	 * timeout fault.
	 */
	protected abstract int getTimeOut();
	protected abstract String getWebName();
	protected abstract String getListName();
	protected abstract void initConfigParms() throws ActivityLifecycleFault;
	protected abstract SharePointConnectionResource getSharePointConnectionResource ();
	protected abstract String getSharePointConnectionPropertyValue() ;

	/**
	 * Overwritten on every execute call. The executor works from its own copies, so a later call
	 * does not change a running task.
	 */
	protected N input;
	protected ProcessContext<N> processContext;
	public BundleContext bundlecontext = null;
	protected ExecutorService threadPool = null;
	/**
	 * Keyed by activity execution id concatenated with activity name; execute, cancel and
	 * postExecute build the key the same way.
	 */
	protected final ConcurrentHashMap<String,Future> executingTasks = new ConcurrentHashMap<String,Future>();
	public String projectName ;

	@Override
	public void init() throws ActivityLifecycleFault {
		super.init();
		try
		{
			loadWaitTime();
			// Captured here so the executor threads can run subclass code and XML serialization
			// under the activity's class loader.
			this.contextClassloader = activityContext.getClassLoader();
			// Fails init before any subclass setup when no shared connection property is given.
			if(SPStringUtils.IsNullOrEmpty(getSharePointConnectionPropertyValue())){
				throw new SharePointActivityLifeCycleFault( SharedMessageBundle.ERROR_CANNOT_FIND_SHARED_CONFIG,
						getActivityName());
			}
			initConfigParms();
			// Created only after the checks and setup succeed, so a failing init leaves threadPool
			// null.
			this.threadPool = Executors.newCachedThreadPool();
		}

		catch (ActivityLifecycleFault alf)
		{
			throw alf;

		}
		// keep the SharePoint message of the plugin exception
		catch(SPPluginException spe){
			// Keeps the plugin's bundle message and parameters instead of wrapping the exception
			// generically.
			throw new SharePointActivityLifeCycleFault(spe.getBundleMessage(),  spe.getParameters());
		}
		catch (Exception ex)
		{
			throw new ActivityLifecycleFault(ex);
		}
		finally{
			// Runs on every path, including failures, so no logger stays bound to the init thread.
			LogUtil.unbindLogger();

		}

	}

	/**
	 * @see com.tibco.bw.runtime.ResourceHandler#cancel(com.tibco.bw.runtime.ProcessContext)
	 */
	@Override
	public void cancel(ProcessContext<N> pc)  {
		// Removing the entry means a later cancel or postExecute for the same execution finds
		// nothing. When no task is stored, the call does nothing.
		Future task = this.executingTasks.remove(pc.getActivityExecutionId() + this.activityContext.getActivityName());
		if (task != null) {
			// Passing true interrupts the executor thread if it is already running.
			task.cancel(true);
		}

	}

	/**
	 * Perform any required cleanup when the activity is destroyed.
	 */
	@Override
	public void destroy() {
		this.processContext = null;
		this.bundlecontext = null;

		try {
			if (this.threadPool != null) {
				// shutdown stops new submissions but lets running executors finish and notify.
				this.threadPool.shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (this.executingTasks != null) {
				this.executingTasks.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * An empty input web name falls back to the configured web. Otherwise the connection is built
	 * without a web, and its URL is reset to the site collection plus the input web.
	 */
	protected SPConnection getSPConnectionOverwriteByInputDynamicWebName(String inputWebName){
		if(SPStringUtils.IsNullOrEmpty(inputWebName)){
			return getSPConnection(getWebName());
		}
		SPConnection cnn = this.getSPConnection(null);
		cnn.setURL(cnn.getURL(), inputWebName);
		return cnn;
	}

	/**
	 * When the shared resource is null, an SPConnection with no URL, credentials or timeout set is
	 * returned.
	 */
	protected SPConnection getSPConnection(String webName) {
		SPConnection cnn = new SPConnection();
		SharePointConnectionResource sharedResource = getSharePointConnectionResource();
		if(sharedResource != null){
			cnn.setURL(sharedResource.getSharePointSiteCollection(), webName);
			cnn.setDeploymentType(sharedResource.getDeploymentType());
			cnn.setAuthType(sharedResource.getAuthenticationMethod());
			cnn.setUserName(sharedResource.getRuntimeUsername());
			cnn.setUserName2(sharedResource.getDesigntimeUsername());
			cnn.setKerberosKrb5ConfigFile(sharedResource.getKerberosKRB5ConfigurationFile());
			cnn.setKerberosLoginConfigfile(sharedResource.getKerberosLoginConfigurationFile());
			int connectTimeOut = this.getTimeOut();
			// Converts seconds to milliseconds, for example 45 becomes 45000.
			connectTimeOut = connectTimeOut * 1000;
			cnn.setTimeoutInMilliSeconds(connectTimeOut);
			cnn.setPassword(sharedResource.getRuntimePassword());
			cnn.setPassword2(sharedResource.getDesigntimePassword());
		}
		return cnn;
	}

	/**
	 * setPending(waitTime) returns the notifier the executor must call; the engine waits up to
	 * waitTime ms for it.
	 */
	public void execute(N input, ProcessContext<N> processContext,
			AsyncActivityController asyncActivityController)
			throws ActivityFault {
		this.input = input;
		this.processContext = processContext;
		//because of asyn-activity, all logic go into the SharePointExector.run

		SharePointExecutor ser = new SharePointExecutor(processContext, input,
				asyncActivityController.setPending(waitTime));
		//threadPool is "CachedThreadPool", so each time will create new thread,
		//this kind of thread will be cleared when not used about 60 seconds;
		Future task = threadPool.submit(ser);
		String taskId = processContext.getActivityExecutionId() + getActivityContext().getActivityName();
		this.executingTasks.put(taskId, task);
	}

	/**
	 * Holds its own context, input and notifier, so concurrent executions of one activity instance
	 * do not share state.
	 */
	protected final class SharePointExecutor implements Runnable{

		private ProcessContext<N> processContext = null;
		 private  N input = null;
		 private AsyncActivityCompletionNotifier notifier = null;

		 public SharePointExecutor(ProcessContext<N> processContext, N input,AsyncActivityCompletionNotifier nf){
			 this.processContext = processContext;
			 this.input = input;
			 this.notifier = nf;
		 }

		@Override
		public void run() {
			 try{
				ActivityLogger logger = getActivityLogger();
				logger.info(SharedMessageBundle.INFO_ACTIVITY_RUN_BEGIN, SharePointAbstractActivity.this.getActivityName());
				// Binds a per-thread logger for the SharePoint library; the finally block below
				// unbinds it on every path.
				LogUtil.bindLogger(new SPActivityLogger(logger));
				if(logger.isDebugEnabled()){
					// Pretty-printing the input is costly, so it happens only when debug logging
					// is on.
					logger.debug(SharedMessageBundle.DEBUG_COMMON_INFO, "Method:starting invoke XMLUtil.serializeNodeWithPrettyFormat() in the method of ---- "+  Thread.currentThread().getStackTrace()[1].getMethodName());
					String strInput = XMLUtil.serializeNodeWithPrettyFormat(input, processContext.getXMLProcessingContext(), SharePointAbstractActivity.this.contextClassloader);
					logger.debug(SharedMessageBundle.DEBUG_ACTIVITY_INPUT, SharePointAbstractActivity.this.getActivityName(), strInput);
				}

				 // A validation failure here skips the server call and reaches the outer catch,
				 // which sends it to postExecute as a fault.
				 validateActivityInput(input);
				N output = null;

				ClassLoader classLoaderBackup = null;
				try{
					// Saves the thread's class loader so the finally block can restore it for the
					// pooled thread's next task.
					classLoaderBackup = Thread.currentThread().getContextClassLoader();
					Thread.currentThread().setContextClassLoader(SharePointAbstractActivity.this.contextClassloader);
					// check that the server is reachable before executing
					getSharePointConnectionResource().tryToConnectToServerByUsingFetchList(getSPConnection(getWebName()), getListName());

					// The subclass execute runs only after the connection probe on the line above
					// has returned without throwing.
					output = execute(input, processContext);
				}catch (SPDataValidationException e) {
					 output = packValidationException(e, processContext);
				}finally{
			        Thread.currentThread().setContextClassLoader(classLoaderBackup);
				}
				 validateActivityOutput(output);
				if(logger.isDebugEnabled()){
					String strOutput = XMLUtil.serializeNodeWithPrettyFormat(output, processContext.getXMLProcessingContext(),SharePointAbstractActivity.this.contextClassloader);
					logger.debug(SharedMessageBundle.DEBUG_ACTIVITY_OUTPUT,SharePointAbstractActivity. this.getActivityName(), strOutput);
				}
				// Wraps the output so the notifier receives a Serializable value; postExecute
				// unwraps it.
				SerializableXMLDocument<N> sedoc = new SerializableXMLDocument<N>(processContext.getXMLProcessingContext(), output);
				notifier.setReady(sedoc);

				logger.info(SharedMessageBundle.INFO_ACTIVITY_RUN_END,SharePointAbstractActivity. this.getActivityName());
			} catch (Throwable e) {
				// Any Throwable, Errors included, is passed on; postExecute maps it through
				// throwPackedException.
				notifier.setReady(e);
			}finally{
				try {
					LogUtil.unbindLogger();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

		}

	}


	 /**
	  * No-op hooks. Subclasses override them to reject input before the server is contacted, or to
	  * check output before it is returned.
	  */
	 protected void validateActivityInput(N input) throws SharePointPluginAbstractException{}
	 protected void validateActivityOutput(N output) throws SharePointPluginAbstractException{}
	/**
	 * Runs the activity logic on the executor thread.
	 *
	 * @param input
	 * @param processContext
	 * @return output
	 */
	abstract protected N execute(N input,ProcessContext<N> processContext) throws Exception;

	@Override
	 /**
     * Post execute the activity with process context.
     * @param cause This is the completion notifier cause
     * @param processContext the process context
     * @return
     */
	public N postExecute(Serializable cause, ProcessContext<N> processContext)
            throws ActivityFault
    {
        // the execution is over, so its task is no longer cancellable
        this.executingTasks.remove(processContext.getActivityExecutionId() + this.activityContext.getActivityName());
        // throwPackedException always throws, so the return null after it is not reached.
        try{
	        if ( cause instanceof Throwable )
	        {
	        	this.throwPackedException((Throwable)cause);
                return null;
            }
            else
            {
                try
                {
                    // The cause is assumed to be the SerializableXMLDocument built by the
                    // executor, because the only other value the executor sends is a Throwable.
                    return ((SerializableXMLDocument<N>)cause).getXMLDocument(processContext.getXMLProcessingContext());

                }
                catch (IOException e)
                {
                    // Reports an output document that could not be deserialized as a fault naming
                    // the activity.
                    throw new ActivityFault(activityContext , new LocalizedMessage(SharedMessageBundle.ERROR_DESERIALIZE_ACTIVITY_OUTPUT, activityContext.getActivityName()), e);

                }

            }
        }catch(ActivityFault af){
        	// Logs the fault XML before rethrowing, so both mapped failures and deserialization
        	// faults appear in the activity log.
        	this.logFault(processContext, af);
        	throw af;
        }

    }

	/**
	 * Set in init and used by the executor and by logFault for XML serialization.
	 */
	private ClassLoader contextClassloader = null;

	/**
	 * @param processContext
	 * @param af
	 */
	@SuppressWarnings("unchecked")
	protected void logFault(ProcessContext<N> processContext, ActivityFault af) {
		try{
			ActivityLogger logger = this.getActivityLogger();
			// Builds the fault document only when it is missing, so there is XML to serialize.
			if(af.getData() == null){
				af.buildFault(processContext.getXMLProcessingContext());
			}
			N output = (N)af.getData();
			String bwFaultOutputStr = XMLUtil.serializeNodeWithPrettyFormat(output, processContext.getXMLProcessingContext(), this.contextClassloader);
			logger.error(SharedMessageBundle.ERROR_ACTIVITY_FAULT_OUTPUT, bwFaultOutputStr);
		}catch(Exception e){
			// Logging errors are printed and swallowed, so the caller still throws the original
			// fault.
			e.printStackTrace();
		}
	}

	/**
	 * Builds ns0:ActivityOutput in the output type's target namespace, holding Success "false" and
	 * Results/Result with Success "false" and ErrorMessage. The child elements are created with an
	 * empty namespace.
	 */
	protected N packValidationException(SPDataValidationException spe, ProcessContext<N> processContext){
		ProcessingContext<N> pc = processContext.getXMLProcessingContext();
		FragmentBuilder<N> fb = pc.newFragmentBuilder();
		Model<N> modelR = pc.getModel();
		fb.startDocument(null, "xml");
		try{
			// without the "ns0" prefix an empty prefix is written
			fb.startElement(this.activityContext.getActivityOutputType().getTargetNamespace(),
					"ActivityOutput", "ns0");
			fb.endElement();
		}finally{
			fb.endDocument();
		}
		MutableModel<N> mmW = pc.getMutableContext().getModel();
		// The fragment's document node has one child, the ActivityOutput element, which receives
		// all the children below.
		N output = modelR.getFirstChild(fb.getNode());

		NodeFactory<N> mnfW = mmW.getFactory(output);
		N valSuccess = mnfW.createElement("","Success","");
		N txtNodeF = mnfW.createText("false");
		mmW.appendChild(valSuccess, txtNodeF);

		N res = mnfW.createElement("","Results","");

		N resItem = mnfW.createElement("","Result","");
		mmW.appendChild(res, resItem);

		N itemSuc = mnfW.createElement("","Success","");
		N txtNodeItemF = mnfW.createText("false");
		mmW.appendChild(itemSuc, txtNodeItemF);

		N errMsg = mnfW.createElement("","ErrorMessage","");
		// The error text is the exception's bundle message filled with its parameters.
		String errInfo = spe.getBundleMessage().format(spe.getParameters());
		N txtNodeItemErrMsg = mnfW.createText(errInfo);
		mmW.appendChild(errMsg, txtNodeItemErrMsg);

		// Result gets Success and then ErrorMessage; the output gets Success and then Results.
		// Append order fixes element order in the document.
		mmW.appendChild(resItem, itemSuc);
		mmW.appendChild(resItem, errMsg);

		mmW.appendChild(output, valSuccess);
		mmW.appendChild(output, res);

		this.getActivityLogger().error(SharedMessageBundle.ERROR_FAIL, errInfo);
		return output;
	}

	// Converts a failure reported by the executor into the matching ActivityFault.
	protected void throwPackedException(Throwable throwable) throws ActivityFault {
		// The order of checks matters. Plugin faults and ActivityFaults are rethrown unchanged,
		// SPPluginException is rewrapped with its cause and message, and RemoteExceptions are
		// mapped below.
		if (throwable instanceof SharePointPluginAbstractException) {
			throw (SharePointPluginAbstractException) throwable;
		}else if (throwable instanceof ActivityFault) {
			throw (ActivityFault) throwable;
		}else if(throwable instanceof SPPluginException){
			SPPluginException spe = (SPPluginException)throwable;
			throw new SharePointPluginException(this.activityContext, spe.getCause(),spe.getBundleMessage(), spe.getParameters());
		} else if (throwable instanceof RemoteException) {

			// An AxisFault caused by SocketTimeoutException becomes a timeout fault that reports
			// getTimeOut()*1000 ms. Other AxisFaults report their detail (or message), and other
			// RemoteExceptions report their message.
			if(throwable instanceof AxisFault){

			  Throwable cause=((AxisFault)throwable).getCause();

				if(cause !=null && cause instanceof SocketTimeoutException){
					// The reported value is the configured timeout in milliseconds, for example 60
					// seconds gives 60000.
					throw new ActivityTimedOutException(this.activityContext, cause, SharedMessageBundle.ERROR_INVOKE_SERVER_TIMEOUT, getTimeOut()*1000);
				}else{
					// a transport error (refused sign-in, no connection) has no detail but its message
					Object detail = ((AxisFault)throwable).getDetail();
					throw new SharePointRemoteException(this.activityContext, throwable, SharedMessageBundle.ERROR_REMOTE, detail != null ? detail : throwable.getMessage());
				}
			}else{
              throw new SharePointRemoteException(this.activityContext, throwable, SharedMessageBundle.ERROR_REMOTE, throwable.getMessage());
			}

		} else {
			// Any other Throwable, including a RuntimeException from subclass code, becomes an
			// unknown-error fault carrying its message.
			throw new SharePointPluginException(this.activityContext , throwable, SharedMessageBundle.ERROR_UNKNOWN, throwable.getMessage());
		}
	}


	/**
	 * @return the logger
	 */
	protected ActivityLogger getActivityLogger() {
		return activityLogger;
	}
	
	public String getModuleName(){    	
    	return this.activityContext.getModuleName();
    }
	/**
	 * Returns an empty string when activityContext is null, so it can be used in messages before
	 * the context is set.
	 */
	public String getActivityName(){
    	String activityName="";
    	if(activityContext!=null)
    	{
    		activityName=activityContext.getActivityName();
    	}
    	return activityName;
    }
	

    private SharePointMetaDataRepo metaDataRepo = null;

	/**
	 * Created on first call and reused for later calls on this instance.
	 */
	public SharePointMetaDataRepo getMetaDataRepo()
	{
		if (this.metaDataRepo == null)
		{
			this.metaDataRepo = new SharePointMetaDataRepoServer();
		}
		return metaDataRepo;
	}



}
