// Stand-in for the game client (a Bedrock device we don't have): node stubs/client.js <name> [host] [port]
// Joins as <name>, prints what the player receives, follows a transfer as a real client does,
// and sends each line typed on standard input to the server as a command.
const { createClient } = require('bedrock-protocol')
const readline = require('readline')

const [name, host = '127.0.0.1', port = '19132'] = process.argv.slice(2)
let client

function join (host, port) {
  console.log(`connect ${host}:${port}`)
  client = createClient({ host, port: Number(port), username: name, offline: true, skipPing: true, version: '1.18.30', raknetBackend: 'jsp-raknet', useRaknetWorkers: false })
  client.compressionThreshold = -1 // the server inflates every batch
  client.on('spawn', () => console.log('spawn'))
  client.on('text', p => console.log(`text ${p.message} ${(p.parameters || []).join(' ')}`))
  client.on('disconnect', p => console.log(`disconnect ${p.message}`))
  client.on('kick', p => console.log(`kick ${p.message}`))
  client.on('error', e => console.log(`error ${e.message}`))
  client.on('transfer', p => {
    console.log(`transfer ${p.server_address}:${p.port}`)
    client.close()
    join(p.server_address, p.port)
  })
}

join(host, port)
readline.createInterface({ input: process.stdin })
  .on('line', line => client.queue('command_request', { command: line, origin: { type: 'player', uuid: '00000000-0000-0000-0000-000000000000', request_id: '' }, internal: false }))
  .on('close', () => { client.close(); process.exit() })
