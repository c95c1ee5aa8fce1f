/*
 * Implements the subject-site-map callback with empty bodies, so every start, cancel, failure,
 * invalid-state, invalid-command and success event is ignored unless a subclass overrides that
 * handler.
 */
package imc.cloud.cloudsync;

import imc.cloud.api.CLOUD_API_ERROR_CODE;
import imc.cloud.api.CLOUD_APP_ERROR_CODE;
import imc.cloud.api.CommandCode;
import imc.cloud.api.IMCCloudAPIV2;
import imc.cloud.util.IDList;
import imc.cloud.util.SubjectSiteMap;

public abstract class SyncSubjects implements IMCCloudAPIV2.GetSubjectSiteMapCallback
{
	@Override
	public void started(CommandCode code)
	{
	}

	@Override
	public void cancel(CommandCode code)
	{
	}

	@Override
	public void failed(CommandCode code, CLOUD_API_ERROR_CODE errorCode)
	{
	}

	@Override
	public void failed(CommandCode code, CLOUD_APP_ERROR_CODE errorCode)
	{

    }

    @Override
    public void invalidCommand(CommandCode code)
    {

    }

    @Override
	public void invalidState(CommandCode code, IMCCloudAPIV2.APIState currentState, IMCCloudAPIV2.APIState requiredState)
	{
	}

	/**
	 * The study, subject list and site map are dropped here; a subclass has to override this
	 * method to keep or use them.
	 */
	@Override
	public void getSubjectSiteMapSuccess(String study, IDList subjects, SubjectSiteMap subjectSiteMap)
	{
	}

}
