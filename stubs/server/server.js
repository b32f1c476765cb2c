// Stand-in for the venue server (it can't be had here): the TV HTTP API that the app reads, answered
// from a venue data file read on each request, and the Socket.IO events that it listens to.
//   node server.js PORT DATA_FILE      (PORT 0 takes any free port; the port is printed on start)
//   POST /emit/EVENT with a JSON body sends EVENT with that payload to every connected client;
//   a table:status-changed also records the table's isActive and tableName in the data file.
const http = require('http');
const fs = require('fs');
const { Server } = require('socket.io');

const [port = '0', dataFile = __dirname + '/venue.json'] = process.argv.slice(2);
const readVenue = () => JSON.parse(fs.readFileSync(dataFile, 'utf8'));

function reply(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function answer(url, venue) {
  switch (url.pathname) {
    case '/api/tv/settings':
      return {
        success: true,
        venueTimezone: venue.venueTimezone,
        sessionCompleteTitle: venue.sessionCompleteTitle,
        sessionCompleteMessage: venue.sessionCompleteMessage,
      };
    case '/api/tv/tables':
      return { success: true, tables: venue.tables.map(({ id, name }) => ({ id, name })) };
    case '/api/tv/table-status': {
      const table = venue.tables.find((t) => t.id === url.searchParams.get('id'));
      return table
        ? { success: true, isActive: table.isActive, tableName: table.name }
        : { success: false, message: 'Unknown table' };
    }
    default:
      return null;
  }
}

function emit(event, payload) {
  if (event === 'table:status-changed') {
    const venue = readVenue();
    const table = venue.tables.find((t) => t.id === payload.tableId);
    if (table) {
      table.isActive = payload.isActive !== false;
      if (payload.tableName) table.name = payload.tableName;
      fs.writeFileSync(dataFile, JSON.stringify(venue, null, 2));
    }
  }
  io.emit(event, payload);
  return { success: true, event, clients: io.engine.clientsCount };
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  let body = '';
  req.on('data', (chunk) => (body += chunk));
  req.on('end', () => {
    try {
      if (req.method === 'POST' && url.pathname.startsWith('/emit/')) {
        return reply(res, 200, emit(decodeURIComponent(url.pathname.slice(6)), JSON.parse(body || '{}')));
      }
      const result = req.method === 'GET' ? answer(url, readVenue()) : null;
      if (result) reply(res, 200, result);
      else reply(res, 404, { success: false, message: 'Not found' });
    } catch (e) {
      reply(res, 500, { success: false, message: e.message });
    }
  });
});

const io = new Server(server, { path: '/socket.io/', transports: ['websocket'] });
io.on('connection', (socket) => console.log(`client connected: ${socket.id}`));

server.listen(Number(port), '127.0.0.1', () => console.log(`listening on ${server.address().port}`));
