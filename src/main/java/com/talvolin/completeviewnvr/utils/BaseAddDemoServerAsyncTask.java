/*
 * Background task that connects a demo server. On success it stores the server, registers it in
 * the application's server map by id, and creates its automatic layouts, making the first one
 * current.
 */
package com.talvolin.completeviewnvr.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;

public class BaseAddDemoServerAsyncTask extends AsyncTask<Void, Void, CVServer> {
    protected CVServer m_demoServer;
    protected ProgressDialog m_progressDialog;
    protected TouchViewMobile m_application;

    public BaseAddDemoServerAsyncTask(TouchViewMobile application, CVServer demoServer){
        m_application = application;
        m_demoServer = demoServer;
    }

    @Override
    protected CVServer doInBackground(Void... params) {
        ServerDataSource serverDataSource = ServerDataSource.getInstance();
        CustomLayoutDataSource layoutDataSource = CustomLayoutDataSource.getInstance();

        // If the connection fails, nothing is stored, and the unconnected server object is still
        // the task result.
        if (m_demoServer.connect()) {
            // addServer's result replaces the field. A null from it skips registration and layouts
            // and becomes the task result.
            m_demoServer = serverDataSource.addServer(m_demoServer, m_demoServer.getServerType());
            if (m_demoServer != null) {
                m_application.servers.put(m_demoServer.getServerId(), m_demoServer);
                CustomLayout firstAutoLayout = layoutDataSource.createAutoLayouts(m_demoServer, 4, 4);
                if (firstAutoLayout != null) {
                    m_application.settings.setCurrentLayoutId(firstAutoLayout.getLayoutId());
                }
            }
        }

        return m_demoServer;
    }

    @Override
    protected void onPostExecute(CVServer demoServer) {
        super.onPostExecute(demoServer);
    }
}
