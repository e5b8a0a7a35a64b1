package ICommon;

import ICommon.ICMessage;

/** Callback that the IC service calls on the client. */
interface IClient {
    int notify(in ICMessage message);
}
